package com.selnenix.core.seo;

import com.selnenix.core.model.Persistable;

/**
 * SEO data of a category; only sent and received whole.
 */
public class CategorySeo extends Persistable {
}
