/*
 * Describes one tameable beast species for config: its role ids, kind, element, taming odds,
 * minimum realm, power, egg weight, the arts it knows, an optional evolution and whether it can be
 * ridden. CODEC reads raw strings and numbers into the fields. The getters resolve enum names,
 * split the art list and derive fallback role ids when optional strings are blank. withArts,
 * evolvesTo and mountable change this instance and return it, so species built in code can chain
 * them after the constructor.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Dao.DaoElement;

public class BeastSpecies {
   /**
    * Kind, Element and Arts are kept as plain strings for the codec, and getKind, getElement and
    * getArtIds parse them again on each call.
    */
   public static final BuilderCodec<BeastSpecies> CODEC = BuilderCodec.builder(BeastSpecies.class, BeastSpecies::new)
      .append(new KeyedCodec<>("RoleId", Codec.STRING), (species, value) -> species.RoleId = value, species -> species.RoleId)
      .add()
      .append(new KeyedCodec<>("SummonRoleId", Codec.STRING), (species, value) -> species.SummonRoleId = value, species -> species.SummonRoleId)
      .add()
      .append(new KeyedCodec<>("Kind", Codec.STRING), (species, value) -> species.Kind = value, species -> species.Kind)
      .add()
      .append(new KeyedCodec<>("Element", Codec.STRING), (species, value) -> species.Element = value, species -> species.Element)
      .add()
      .append(new KeyedCodec<>("TameChance", Codec.FLOAT), (species, value) -> species.TameChance = value, species -> species.TameChance)
      .add()
      .append(new KeyedCodec<>("MinRealm", Codec.INTEGER), (species, value) -> species.MinRealm = value, species -> species.MinRealm)
      .add()
      .append(new KeyedCodec<>("Power", Codec.FLOAT), (species, value) -> species.Power = value, species -> species.Power)
      .add()
      .append(new KeyedCodec<>("EggWeight", Codec.FLOAT), (species, value) -> species.EggWeight = value, species -> species.EggWeight)
      .add()
      .append(new KeyedCodec<>("Arts", Codec.STRING), (species, value) -> species.Arts = value, species -> species.Arts)
      .add()
      .append(new KeyedCodec<>("EvolvesTo", Codec.STRING), (species, value) -> species.EvolvesTo = value, species -> species.EvolvesTo)
      .add()
      .append(new KeyedCodec<>("EvolveRealm", Codec.INTEGER), (species, value) -> species.EvolveRealm = value, species -> species.EvolveRealm)
      .add()
      .append(new KeyedCodec<>("Mountable", Codec.BOOLEAN), (species, value) -> species.Mountable = value, species -> species.Mountable)
      .add()
      .append(new KeyedCodec<>("MountRealm", Codec.INTEGER), (species, value) -> species.MountRealm = value, species -> species.MountRealm)
      .add()
      .append(new KeyedCodec<>("MountRoleId", Codec.STRING), (species, value) -> species.MountRoleId = value, species -> species.MountRoleId)
      .add()
      .build();
   private String RoleId = "";
   private String SummonRoleId = "";
   private String Kind = BeastKind.GUARDIAN.name();
   private String Element = DaoElement.WOOD.name();
   private float TameChance = 0.35F;
   private int MinRealm = 0;
   private float Power = 1.0F;
   private float EggWeight = 1.0F;
   /**
    * Comma-separated art ids; an empty string means the species has no arts.
    */
   private String Arts = "";
   private String EvolvesTo = "";
   /**
    * EvolveRealm and MountRealm keep their default of 3 whether or not the species evolves or is
    * mountable; getEvolvesTo and isMountable tell whether they apply.
    */
   private int EvolveRealm = 3;
   private boolean Mountable = false;
   private int MountRealm = 3;
   private String MountRoleId = "";

   public BeastSpecies() {
   }

   public BeastSpecies(
      String roleId, String summonRoleId, BeastKind kind, DaoElement element, float tameChance, int minRealm, float power, float eggWeight
   ) {
      this.RoleId = roleId;
      this.SummonRoleId = summonRoleId;
      // Calling name() on a null kind or element throws NullPointerException here; arts, evolution
      // and mounting stay at their defaults until the chained setters run.
      this.Kind = kind.name();
      this.Element = element.name();
      this.TameChance = tameChance;
      this.MinRealm = minRealm;
      this.Power = power;
      this.EggWeight = eggWeight;
   }

   public String getRoleId() {
      return this.RoleId;
   }

   public String getSummonRoleId() {
      // A blank or null summon id falls back to RoleId, so a species with RoleId "Wolf" and no
      // SummonRoleId summons "Wolf".
      return this.SummonRoleId != null && !this.SummonRoleId.isBlank() ? this.SummonRoleId : this.RoleId;
   }

   public BeastKind getKind() {
      BeastKind kind = BeastKind.fromName(this.Kind);
      return kind == null ? BeastKind.GUARDIAN : kind;
   }

   @Nullable
   public DaoElement getElement() {
      // Unlike getKind there is no default element here, so callers must handle null.
      return DaoElement.fromName(this.Element);
   }

   public float getTameChance() {
      return this.TameChance;
   }

   public int getMinRealm() {
      return this.MinRealm;
   }

   public float getPower() {
      return this.Power;
   }

   public float getEggWeight() {
      return this.EggWeight;
   }

   public BeastSpecies withArts(String... artIds) {
      // Ids are joined with commas, the same separator getArtIds splits on, so withArts("fang",
      // "roar") stores "fang,roar".
      this.Arts = String.join(",", artIds);
      return this;
   }

   public BeastSpecies evolvesTo(String roleId, int evolveRealm) {
      this.EvolvesTo = roleId;
      this.EvolveRealm = evolveRealm;
      return this;
   }

   public BeastSpecies mountable(int mountRealm) {
      this.Mountable = true;
      this.MountRealm = mountRealm;
      return this;
   }

   public List<String> getArtIds() {
      // Parts are trimmed and empty ones dropped, so " fang, ,roar " yields [fang, roar]; a null
      // or blank Arts gives the immutable List.of(), while other results are a new mutable list.
      if (this.Arts != null && !this.Arts.isBlank()) {
         List<String> ids = new ArrayList<>();

         for (String part : this.Arts.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
               ids.add(trimmed);
            }
         }

         return ids;
      } else {
         return List.of();
      }
   }

   @Nullable
   public String getEvolvesTo() {
      return this.EvolvesTo != null && !this.EvolvesTo.isBlank() ? this.EvolvesTo : null;
   }

   public int getEvolveRealm() {
      return this.EvolveRealm;
   }

   public boolean isMountable() {
      return this.Mountable;
   }

   public int getMountRealm() {
      return this.MountRealm;
   }

   public String getMountRoleId() {
      // Without an explicit MountRoleId the id is derived from RoleId: RoleId "Wolf" gives
      // "Cultivation_Mount_Wolf".
      return this.MountRoleId != null && !this.MountRoleId.isBlank() ? this.MountRoleId : "Cultivation_Mount_" + this.RoleId;
   }

   public String getTranslationKey() {
      // The key is built from RoleId, not from the summon or mount id.
      return "server.cultivation.beast.species." + this.RoleId;
   }
}
