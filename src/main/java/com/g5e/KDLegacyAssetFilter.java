/*
 * Selects files for a legacy-asset sweep: readable plain files not ending in .origin and not
 * directly inside a Downloads folder. Directories are emptied recursively and never selected.
 */
package com.g5e;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class KDLegacyAssetFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
        if (!file.canRead()||
        	file.getParentFile().getName().equals("Downloads")) {
        	return false;
        } else if (file.isDirectory()) {
        	try {
				KDLauncherActivity.deleteLegacyAssets(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
        	return false;
        } else {
        	return !file.getPath().endsWith(".origin");
        }
	}
}
