package com.zendelio.music.smratdev;

/**
 * Resource tables of the app's custom views.
 */
public final class ViewResources {
    private ViewResources() {
    }

    public static final class Styleables {
        /** Attributes of AspectRatioImageView, by index: adjust, heightRatio, parentId, widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
