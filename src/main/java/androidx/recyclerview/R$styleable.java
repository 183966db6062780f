/*
 * Styleable tables for this library: each int array lists attribute resource ids in a fixed order,
 * and each plain int constant is an index into the array named by its prefix. Attribute values
 * read with one of these arrays come back in that same order, so an index and its array must stay
 * aligned.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968626, 2130969169};
    public static final int[] FontFamily = {2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073};
    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969065, 2130969074, 2130969075, 2130969076, 2130969754};
    public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = {16843173, 16844052};
    /**
     * Indices are positions, not ids: RecyclerView_spanCount = 10 selects the eleventh entry of
     * the RecyclerView array. The twelve constants 0 through 11 cover every slot of that
     * twelve-element array, so inserting an entry there shifts every index after it.
     */
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969178, 2130969474, 2130969537, 2130969544};
}
