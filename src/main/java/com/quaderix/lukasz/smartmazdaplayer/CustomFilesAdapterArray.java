/*
 * Lists CustomFilesAdapter items, showing each item's path and file name in a custom_adapter row,
 * and can sort the backing list by file name, ignoring case.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomFilesAdapterArray extends ArrayAdapter<CustomFilesAdapter> {
    private LayoutInflater inflater;
    private List<CustomFilesAdapter> data;

    public CustomFilesAdapterArray(Context context, List<CustomFilesAdapter> objects) {
        super(context, R.layout.custom_adapter, objects);
        inflater = LayoutInflater.from(context);
        // This is the same list handed to ArrayAdapter, so sort reorders what the adapter shows;
        // callers must call notifyDataSetChanged afterwards for the rows to redraw.
        this.data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row brings its ViewHolder in the tag, so the child views are looked up only
        // once per row view.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.custom_adapter, null);
            holder = new ViewHolder();
            holder.path = convertView.findViewById(R.id.adapter_path);
            holder.filename = convertView.findViewById(R.id.adapter_filename);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null path or file name leaves whatever text a recycled row showed before.
        if(data.get(position).get_path() != null){
            holder.path.setText(data.get(position).get_path());
        }
        if(data.get(position).get_filename() != null){
            holder.filename.setText(data.get(position).get_filename());
        }
        return convertView; 
    }
    
    public void sort() {
    	Collections.sort(data, new Comparator<CustomFilesAdapter>(){
    		@Override
			public int compare(CustomFilesAdapter adapter1, CustomFilesAdapter adapter2) {
    			// Each file name must be non-null, or the sort throws NullPointerException.
    			return adapter1.get_filename().compareToIgnoreCase(adapter2.get_filename());
    		}
    	});
    }

    private static class ViewHolder{
        TextView path;
        TextView filename;
    }
}
