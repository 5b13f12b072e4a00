/*
 * Registers the six built-in sect banners with CultivationAPI. Each banner gets a lang key and a
 * particle id derived from its asset name, plus a UI section and an RGB swatch.
 */
package plugin.siren.Utils.Sect;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;

public final class SectBanners {
    private static final String LANG = "server.customUI.cultivation.sect.banner.";
    private static final String SECTION_SYMBOLS = "server.customUI.cultivation.sect.banner.section.symbols";
    private static final String SECTION_COMMON = "server.customUI.cultivation.sect.banner.section.common";

    private SectBanners() {
    }

    /**
     * The return value is the size of the whole banner registry after registering, which includes
     * any banners registered elsewhere.
     */
    public static int registerBuiltins() {
        banner("cultivation:azure", "Azure", SECTION_SYMBOLS, 0x3FC9D8);
        banner("cultivation:vermilion", "Vermilion", SECTION_SYMBOLS, 0xFF6B3F);
        banner("cultivation:white", "White", SECTION_SYMBOLS, 0xE4E8FA);
        banner("cultivation:black", "Black", SECTION_SYMBOLS, 0x3F4A9B);
        banner("cultivation:golden", "Golden", SECTION_COMMON, 0xF0C44F);
        banner("cultivation:jade", "Jade", SECTION_COMMON, 0x6BD8A0);
        return CultivationAPI.getSectBanners().size();
    }

    /**
     * The name key lowercases the first letter of the asset name: "Azure" gives
     * server.customUI.cultivation.sect.banner.azure, and the particle becomes
     * Cultivation_HallBanner_Azure.
     */
    private static void banner(String key, String asset, String section, int swatch) {
        CultivationAPI.registerSectBanner(SectBanner.builder(key)
                .name(LANG + Character.toLowerCase(asset.charAt(0)) + asset.substring(1))
                .section(section).swatch(swatch)
                .particle("Cultivation_HallBanner_" + asset)
                .build());
    }
}
