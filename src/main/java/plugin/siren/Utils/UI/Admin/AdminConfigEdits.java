package plugin.siren.Utils.UI.Admin;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.AdminConfigField;
import plugin.siren.API.AdminConfigSection;
import plugin.siren.Cultivation;

/**
 * Pending admin config edits, keyed by field key rather than by section, so
 * {@link #applyTo} can apply them across every section it is handed.
 */
public final class AdminConfigEdits {

    /**
     * One value per field key: a later put of any type replaces the earlier one. For example,
     * putText after putNumber leaves only the String.
     */
    private final Map<String, Object> values = new HashMap<>();

    public void putNumber(@Nonnull String fieldKey, double value) {
        values.put(fieldKey, value);
    }

    public void putBoolean(@Nonnull String fieldKey, boolean value) {
        values.put(fieldKey, value);
    }

    public void putText(@Nonnull String fieldKey, @Nonnull String value) {
        values.put(fieldKey, value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void clear() {
        values.clear();
    }

    public boolean has(@Nonnull String fieldKey) {
        return values.containsKey(fieldKey);
    }

    @Nullable
    public Double number(@Nonnull String fieldKey) {
        // Returns null when the held value is of another type, so a key staged with putText reads
        // as null here.
        return values.get(fieldKey) instanceof Double d ? d : null;
    }

    @Nullable
    public Boolean bool(@Nonnull String fieldKey) {
        return values.get(fieldKey) instanceof Boolean b ? b : null;
    }

    @Nullable
    public String text(@Nonnull String fieldKey) {
        return values.get(fieldKey) instanceof String s ? s : null;
    }

    /**
     * Writes each held value onto whichever section in {@code sections} owns that
     * field, saving each changed section once, then drops any keys that matched
     * none of the given sections.
     *
     * <p>A field that throws while being set, or a section that throws while saving,
     * is logged and skipped.
     *
     * @return how many sections were saved
     */
    public int applyTo(@Nonnull Iterable<AdminConfigSection> sections) {
        if (values.isEmpty()) {
            return 0;
        }
        // Every held key starts unclaimed. A key is claimed as soon as any given section lists a
        // field with it, even if setting that field then throws or its held type does not match.
        Set<String> unclaimed = new LinkedHashSet<>(values.keySet());
        int saved = 0;
        for (AdminConfigSection section : sections) {
            boolean changed = false;
            for (AdminConfigField field : section.getFields()) {
                unclaimed.remove(field.getKey());
                if (!values.containsKey(field.getKey())) {
                    continue;
                }
                try {
                    if (applyField(field)) {
                        changed = true;
                    }
                } catch (Throwable e) {
                    Cultivation.LOGGER.atWarning().withCause(e).log(
                            "Admin config field '%s' of section '%s' threw while"
                                    + " being set - skipping it.",
                            field.getKey(), section.getKey());
                }
            }
            // Sections where no field was written are neither saved nor counted.
            if (!changed) {
                continue;
            }
            try {
                section.save();
                saved++;
            } catch (Throwable e) {
                // The field values are already applied in memory; only persistence failed.
                Cultivation.LOGGER.atWarning().withCause(e).log(
                        "Admin config section '%s' threw while saving - its edits"
                                + " are applied in memory but may not have persisted.",
                        section.getKey());
            }
        }
        // Drop held values that no given section claims.
        for (String orphan : unclaimed) {
            // Only keys that no given section owns are dropped. Claimed keys stay held after
            // applying, including ones that threw or had the wrong type.
            values.remove(orphan);
        }
        return saved;
    }

    /**
     * Returns true only when a value of the type this kind reads was held and written. A held
     * value of another type leaves the field untouched.
     */
    private boolean applyField(@Nonnull AdminConfigField field) {
        String key = field.getKey();
        switch (field.getKind()) {
            case BOOLEAN -> {
                Boolean held = bool(key);
                if (held == null) {
                    return false;
                }
                field.setBoolean(held);
                return true;
            }
            case TEXT, CHOICE -> {
                // An empty held string is written as-is.
                String held = text(key);
                if (held == null) {
                    return false;
                }
                field.setText(held);
                return true;
            }
            // Every other kind, INT included, reads a Double.
            default -> {
                Double held = number(key);
                if (held == null) {
                    return false;
                }
                field.set(held);
                return true;
            }
        }
    }
}
