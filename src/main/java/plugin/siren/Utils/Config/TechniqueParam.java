/*
 * Holds one keyed float setting. CODEC decodes by building an instance with the no-arg constructor
 * and writing Key and Value through its setter lambdas, and encodes by reading the two fields
 * back. The two-argument constructor fills the same fields directly for values built in code.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

/** One named number of a technique or beast-art rule, e.g. {@code Radius = 6}. */
public class TechniqueParam {

    /**
     * The stored keys are the literal strings "Key" and "Value", so data files must use exactly
     * those names.
     */
    public static final BuilderCodec<TechniqueParam> CODEC = BuilderCodec.builder(TechniqueParam.class, TechniqueParam::new)
            .append(new KeyedCodec<>("Key", Codec.STRING), (param, v) -> param.Key = v, param -> param.Key).add()
            .append(new KeyedCodec<>("Value", Codec.FLOAT), (param, v) -> param.Value = v, param -> param.Value).add()
            .build();

    private String Key = "";
    private float Value = 0f;

    public TechniqueParam() {
    }

    public TechniqueParam(String key, float value) {
        this.Key = key;
        this.Value = value;
    }

    /**
     * The field starts as the empty string and the constructors never set it to null, but callers
     * are told to expect a null key.
     */
    @Nullable
    public String getKey() {
        return Key;
    }

    public float getValue() {
        return Value;
    }
}
