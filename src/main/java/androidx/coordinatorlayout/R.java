package androidx.coordinatorlayout;

public final class R {
    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903156;
        public static int keylines = 2130903220;
        public static int layout_anchor = 2130903228;
        public static int layout_anchorGravity = 2130903229;
        public static int layout_behavior = 2130903230;
        public static int layout_dodgeInsetEdges = 2130903231;
        public static int layout_insetEdge = 2130903232;
        public static int layout_keyline = 2130903233;
        public static int statusBarBackground = 2130903312;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131230793;
        public static int end = 2131230828;
        public static int left = 2131230856;
        public static int none = 2131230871;
        public static int right = 2131230885;
        public static int start = 2131230923;
        public static int top = 2131230954;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131689840;

        private style() {
        }
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = {com.sollarel.ruready.hybrid.R.attr.keylines, com.sollarel.ruready.hybrid.R.attr.statusBarBackground};
        public static int[] CoordinatorLayout_Layout = {android.R.attr.layout_gravity, com.sollarel.ruready.hybrid.R.attr.layout_anchor, com.sollarel.ruready.hybrid.R.attr.layout_anchorGravity, com.sollarel.ruready.hybrid.R.attr.layout_behavior, com.sollarel.ruready.hybrid.R.attr.layout_dodgeInsetEdges, com.sollarel.ruready.hybrid.R.attr.layout_insetEdge, com.sollarel.ruready.hybrid.R.attr.layout_keyline};

        private styleable() {
        }
    }

    private R() {
    }
}
