/*
 * Declares an empty FileProvider subclass, so all of its file-sharing behaviour comes from
 * FileProvider itself.
 */
package com.renbera.jqhzjsq;

import androidx.core.content.FileProvider;

public final class ShizukuApkProvider extends FileProvider {}
