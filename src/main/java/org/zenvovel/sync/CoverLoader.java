package org.zenvovel.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Loads the cover of a cloud book for a sync notification. The callback gets the bitmap, or null
 * when the cover cannot be loaded, so that the notification is posted in any case.
 */
final class CoverLoader {
	interface Callback {
		/** Returns whether the bitmap was taken. */
		boolean onLoaded(@Nullable Bitmap cover);
	}

	static void load(Context context, String url, Callback callback) {
		Glide.with(context.getApplicationContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
			@Override
			public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
				callback.onLoaded(resource);
			}

			@Override
			public void onLoadFailed(@Nullable Drawable errorDrawable) {
				callback.onLoaded(null);
			}

			@Override
			public void onLoadCleared(@Nullable Drawable placeholder) {
			}
		});
	}

	private CoverLoader() {
	}
}
