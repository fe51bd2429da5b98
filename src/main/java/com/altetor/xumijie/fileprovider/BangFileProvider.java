/*
 * Empty subclass of the support library's FileProvider, which supplies all of its behavior.
 */
package com.altetor.xumijie.fileprovider;

import androidx.core.content.FileProvider;

public class BangFileProvider extends FileProvider {
}
