package com.gk.topdoc.user.adapter;

/**
 * Gallery adapter type referred to by PhoneCaseDetailActivity; nothing creates one.
 */
public class GalleryImageAdapter {
}
