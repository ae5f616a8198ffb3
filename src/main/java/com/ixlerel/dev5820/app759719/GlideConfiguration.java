package com.ixlerel.dev5820.app759719;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

	@Override
	public final void a(final GlideBuilder builder) {

		// ARGB_8888 keeps full colour and alpha at four bytes per pixel.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;

	}

}
