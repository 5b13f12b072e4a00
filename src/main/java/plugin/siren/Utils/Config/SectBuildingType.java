/*
 * Defines a sect building type by its id, a meditation multiplier, the sect level it needs, and
 * whether its Dao starts active. CODEC reads and writes those four fields under matching keys,
 * creating instances through the no-argument constructor.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class SectBuildingType {

    public static final BuilderCodec<SectBuildingType> CODEC = BuilderCodec.builder(SectBuildingType.class, SectBuildingType::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (type, value) -> type.Id = value, type -> type.Id).add()
            .append(new KeyedCodec<>("MeditationMultiplier", Codec.FLOAT), (type, value) -> type.MeditationMultiplier = value, type -> type.MeditationMultiplier).add()
            .append(new KeyedCodec<>("RequiredSectLevel", Codec.INTEGER), (type, value) -> type.RequiredSectLevel = value, type -> type.RequiredSectLevel).add()
            .append(new KeyedCodec<>("DaoActiveByDefault", Codec.BOOLEAN), (type, value) -> type.DaoActiveByDefault = value, type -> type.DaoActiveByDefault).add()
            .build();

    private String Id = "";
    /**
     * Without configuration, a building type needs sect level 1, carries a meditation multiplier
     * of 1.1 and has its Dao active.
     */
    private float MeditationMultiplier = 1.1F;
    private int RequiredSectLevel = 1;
    private boolean DaoActiveByDefault = true;

    public SectBuildingType() {}

    /**
     * Stores the values as given; none of the arguments are checked or clamped.
     */
    public SectBuildingType(String id, float meditationMultiplier, int requiredSectLevel, boolean daoActiveByDefault) {
        this.Id = id;
        this.MeditationMultiplier = meditationMultiplier;
        this.RequiredSectLevel = requiredSectLevel;
        this.DaoActiveByDefault = daoActiveByDefault;
    }

    public String getId() {
        return Id;
    }

    public float getMeditationMultiplier() {
        return MeditationMultiplier;
    }

    public int getRequiredSectLevel() {
        return RequiredSectLevel;
    }

    public boolean isDaoActiveByDefault() {
        return DaoActiveByDefault;
    }

    /**
     * The key is the fixed prefix followed by the raw id, so the empty default id yields the bare
     * prefix ending in a dot.
     */
    public String getTranslationKey() {
        return "server.cultivation.sect.building." + Id;
    }
}
