/*
 * Holds one configurable beast art: whether it is on, the realm that unlocks it, its cooldown, an
 * optional damage type and keyed numeric parameters. CODEC fills the fields by key, and the
 * getters turn the raw stored values into usable ones. They fall back to defaults when a realm
 * name does not resolve, a damage type is blank or the parameter array is null.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

public class BeastArtRule {
   /**
    * Each key writes into a field of an instance made by the no-argument constructor, so the
    * initializers below stay in place for any key that is never applied.
    */
   public static final BuilderCodec<BeastArtRule> CODEC = BuilderCodec.builder(BeastArtRule.class, BeastArtRule::new)
      .append(new KeyedCodec<>("Id", Codec.STRING), (rule, value) -> rule.Id = value, rule -> rule.Id).add()
      .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (rule, value) -> rule.Enabled = value, rule -> rule.Enabled).add()
      .append(new KeyedCodec<>("UnlockRealm", Codec.STRING), (rule, value) -> rule.UnlockRealm = value, rule -> rule.UnlockRealm)
      .add()
      .append(new KeyedCodec<>("CooldownSeconds", Codec.FLOAT), (rule, value) -> rule.CooldownSeconds = value, rule -> rule.CooldownSeconds)
      .add()
      .append(new KeyedCodec<>("DamageType", Codec.STRING), (rule, value) -> rule.DamageType = value, rule -> rule.DamageType)
      .add()
      .append(new KeyedCodec<>("Params", ArrayCodec.ofBuilderCodec(TechniqueParam.CODEC, TechniqueParam[]::new)), (rule, value) -> rule.Params = value, rule -> rule.Params)
      .add()
      .build();
   private String Id = "";
   private boolean Enabled = true;
   private String UnlockRealm = CultivationRealm.QI_CONDENSATION.name();
   private float CooldownSeconds = 12.0F;
   private String DamageType = "";
   private TechniqueParam[] Params = new TechniqueParam[0];

   public BeastArtRule() {
   }

   public BeastArtRule(String id, boolean enabled, String unlockRealm, float cooldownSeconds, String damageType, TechniqueParam[] params) {
      this.Id = id;
      this.Enabled = enabled;
      this.UnlockRealm = unlockRealm;
      this.CooldownSeconds = cooldownSeconds;
      this.DamageType = damageType;
      this.Params = params;
   }

   public String getId() {
      return this.Id;
   }

   public boolean isEnabled() {
      return this.Enabled;
   }

   public CultivationRealm getUnlockRealm() {
      // When fromName yields null, the rule falls back to QI_CONDENSATION, which matches the field
      // default.
      CultivationRealm realm = CultivationRealm.fromName(this.UnlockRealm);
      return realm == null ? CultivationRealm.QI_CONDENSATION : realm;
   }

   public float getCooldownSeconds() {
      return this.CooldownSeconds;
   }

   @Nullable
   public String getDamageType() {
      // Null and blank both become null, so callers only have to test one case.
      return this.DamageType != null && !this.DamageType.isBlank() ? this.DamageType : null;
   }

   public TechniqueParam[] getParams() {
      return this.Params == null ? new TechniqueParam[0] : this.Params;
   }

   public float getParam(String key, float fallback) {
      // Keys match ignoring case and the first match wins: with Range=4 then range=6,
      // getParam("RANGE", 1) returns 4; entries with a null key are skipped.
      for (TechniqueParam param : this.getParams()) {
         if (param.getKey() != null && param.getKey().equalsIgnoreCase(key)) {
            return param.getValue();
         }
      }

      return fallback;
   }
}
