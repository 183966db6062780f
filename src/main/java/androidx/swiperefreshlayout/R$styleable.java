/*
 * Styleable tables for this library; the first five arrays hold the same values, in the same
 * order, as the like-named arrays in the recyclerview package.
 */
package androidx.swiperefreshlayout;

public abstract class R$styleable {
    public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968626, 2130969169};
    public static final int[] FontFamily = {2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073};
    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969065, 2130969074, 2130969075, 2130969076, 2130969754};
    public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = {16843173, 16844052};
    /**
     * Index 0 into the one-element SwipeRefreshLayout array, which is its only slot.
     */
    public static final int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;
    public static final int[] SwipeRefreshLayout = {2130969582};
}
