/*
 * Subclasses the AndroidX FileProvider unchanged, under this package's name.
 */
package com.drarobex.main;

public class FileProvider extends androidx.core.content.FileProvider {
}
