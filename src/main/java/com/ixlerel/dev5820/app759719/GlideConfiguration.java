/*
 * A Glide module that has Glide prefer ARGB_8888 when decoding images and registers no extra
 * components.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder) {

		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

	}

	@Override
	public void registerComponents(final Context context, final Glide glide) {
	}

}
