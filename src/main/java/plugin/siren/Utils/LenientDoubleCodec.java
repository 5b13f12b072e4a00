package plugin.siren.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.codec.Codec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A double codec for number inputs: takes a JSON number or a numeric string, and reads blank or
 * unparseable input as {@code null} instead of failing the whole event.
 */
public final class LenientDoubleCodec implements Codec<Double> {

    public static final Codec<Double> INSTANCE = new LenientDoubleCodec();

    private LenientDoubleCodec() {}

    @Nullable
    @Override
    public Double decode(@Nonnull JsonElement json) {
        if (!json.isJsonPrimitive()) return null;
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) return null;
        try {
            double value = primitive.isNumber()
                    ? primitive.getAsDouble()
                    : Double.parseDouble(primitive.getAsString().trim());
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nonnull
    @Override
    public JsonElement encode(@Nonnull Double value) {
        return new JsonPrimitive(value);
    }
}
