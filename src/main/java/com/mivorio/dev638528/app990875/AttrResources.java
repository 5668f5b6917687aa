package com.mivorio.dev638528.app990875;

/**
 * Attribute arrays read by index: AspectRatioImageView's are 0 adjust, 1 heightRatio,
 * 2 targetView and 3 widthRatio, in the order attrs.xml declares them.
 */
final class AttrResources {
	private AttrResources() {
	}

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
