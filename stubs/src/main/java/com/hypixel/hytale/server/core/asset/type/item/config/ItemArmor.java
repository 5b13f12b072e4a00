// Stand-in for the Hytale item armour data: present on items that are worn as armour.
package com.hypixel.hytale.server.core.asset.type.item.config;

public class ItemArmor {
}
