package com.mivorio.dev625086.app648218;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Prefer 32-bit ARGB decoding, which uses more memory per image than 16-bit formats.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
