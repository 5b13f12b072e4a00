package plugin.siren.API;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/** Runs the listeners of the {@code *Events} classes. */
final class EventListeners {

    private EventListeners() {
    }

    /** Runs every listener in order on the firing thread; one that throws is logged and the rest still run. */
    static <E> void dispatch(@Nonnull List<Consumer<E>> listeners, @Nonnull E event) {
        for (Consumer<E> listener : listeners) {
            try {
                listener.accept(event);
            } catch (Throwable throwable) {
                Cultivation.LOGGER.atWarning().withCause(throwable).log(
                        "A listener of %s threw - the other listeners still ran.", event.getClass().getSimpleName());
            }
        }
    }
}
