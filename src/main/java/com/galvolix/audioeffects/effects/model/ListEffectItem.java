package com.galvolix.audioeffects.effects.model;

/**
 * One row of the effects list: the effect id (1..13) that AudioEffects opens on a click, its
 * title and its icon resource.
 */
public class ListEffectItem {

    public int id;
    public String title;
    public int icon;

    public ListEffectItem(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
