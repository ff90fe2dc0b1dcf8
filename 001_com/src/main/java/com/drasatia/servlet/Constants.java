/*
 * Declares the string keys shared by the servlet package. Interface fields are implicitly public,
 * static and final, so these compile-time constants are inlined into the classes that use them,
 * and changing a value needs those classes recompiled.
 */
package com.drasatia.servlet;

public interface Constants {

    public static final String COM_DRASATIA_AGREEMENT_ACCESS_DENIED = "com.drasatia.agreement.accessDenied";

    /**
     * Spelled last.modified with a dot, unlike the lastModified in
     * COM_DRASATIA_CONTEXT_CONTENT_LAST_MODIFIED. A key typed in the other style will not match.
     */
    public static final String COM_DRASATIA_CACHE_LAST_MODIFIED = "com.drasatia.cache.last.modified";

    public static final String COM_DRASATIA_CACHE_MODIFIED = "com.drasatia.cache.modified";

    public static final String COM_DRASATIA_CONTEXT = "com.drasatia.context";

    public static final String COM_DRASATIA_CONTEXT_ARTICLE = "com.drasatia.context.article";

    public static final String COM_DRASATIA_CONTEXT_ARTICLE_ID = "com.drasatia.context.article.id";

    /**
     * The value ends in relativeURI with that exact case, and string keys match case-sensitively.
     */
    public static final String COM_DRASATIA_CONTEXT_ARTICLE_RELATIVE_URI = "com.drasatia.context.article.relativeURI";

    public static final String COM_DRASATIA_CONTEXT_BINARY_FILENAME = "com.drasatia.context.binary.filename";

    public static final String COM_DRASATIA_CONTEXT_BINARY_FIELD = "com.drasatia.context.binary.field";

    public static final String COM_DRASATIA_CONTEXT_BINARY_URI = "com.drasatia.context.binary.uri";

    public static final String COM_DRASATIA_CONTEXT_BINARY_MIMETYPE = "com.drasatia.context.binary.mimetype";

    public static final String COM_DRASATIA_CONTEXT_CONTENT_LAST_MODIFIED = "com.drasatia.context.content.lastModified";

    public static final String COM_DRASATIA_CONTEXT_REPRESENTATIONS_CROP = "com.drasatia.context.representations.crop";

    public static final String COM_DRASATIA_CONTEXT_REPRESENTATIONS_SIZE = "com.drasatia.context.representations.size";

    public static final String COM_DRASATIA_CONTEXT_FORWARD = "com.drasatia.context.forward";

    /**
     * The only constant here without the "com.drasatia." prefix.
     */
    public static final String COM_DRASATIA_CONTEXT_FORWARD_NONE = "NONE";

    /**
     * Uses camel case (imageVersion), while most multi-word parts here are split by dots.
     */
    public static final String COM_DRASATIA_CONTEXT_IMAGE_VERSION = "com.drasatia.context.imageVersion";

    public static final String COM_DRASATIA_CONTEXT_PATH = "com.drasatia.context.path";

    public static final String COM_DRASATIA_CONTEXT_POOL = "com.drasatia.context.pool";

    /**
     * The value reads isPreview, not preview as the constant name suggests;
     * COM_DRASATIA_CONTEXT_PREVIEW_ALL uses previewAll.
     */
    public static final String COM_DRASATIA_CONTEXT_PREVIEW = "com.drasatia.context.isPreview";

    public static final String COM_DRASATIA_CONTEXT_NOW = "com.drasatia.context.now";

    public static final String COM_DRASATIA_CONTEXT_PREVIEW_ALL = "com.drasatia.context.previewAll";

    public static final String COM_DRASATIA_CONTEXT_PUBLICATION = "com.drasatia.context.publication";

    public static final String COM_DRASATIA_CONTEXT_QUERY_STRING = "com.drasatia.context.queryString";

    /**
     * The value is remoteaddr, all lower case with no separator.
     */
    public static final String COM_DRASATIA_CONTEXT_REMOTEADDR = "com.drasatia.context.remoteaddr";

    public static final String COM_DRASATIA_CONTEXT_REDIRECT = "com.drasatia.context.redirect";

    /**
     * section.id and section differ only by the suffix, so a shortened key would fall onto the
     * other constant's value.
     */
    public static final String COM_DRASATIA_CONTEXT_SECTION_ID = "com.drasatia.context.section.id";

    public static final String COM_DRASATIA_CONTEXT_SECTION = "com.drasatia.context.section";

    /**
     * nocache, publication.name, user and image.quality sit directly under the com.drasatia
     * prefix, outside the context group.
     */
    public static final String COM_DRASATIA_NOCACHE = "com.drasatia.nocache";

    public static final String COM_DRASATIA_PUBLICATION_NAME = "com.drasatia.publication.name";

    public static final String COM_DRASATIA_USER = "com.drasatia.user";

    public static final String COM_DRASATIA_IMAGE_QUALITY = "com.drasatia.image.quality";

}
