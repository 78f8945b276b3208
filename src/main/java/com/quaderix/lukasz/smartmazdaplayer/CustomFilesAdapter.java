/*
 * Holds one path and file name pair as a row item that CustomFilesAdapterArray shows and sorts.
 */
package com.quaderix.lukasz.smartmazdaplayer;

public class CustomFilesAdapter {
	private String path;
    private String filename;
	
    public CustomFilesAdapter(String path, String filename) {
    	this.path = path;
    	this.filename = filename;
    }
    
    public String get_path() {
    	return path;
    }
    
    public String get_filename() {
    	return filename;
    }
}
