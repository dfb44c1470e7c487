/*
 * Offers a popup color picker that combines a free color wheel, a preview circle and a grid of up
 * to ten recently used colors kept in preferences. The constructor stores the starting color and
 * then builds the views. Wheel changes update selectedColor and the preview. Done saves the color
 * to the front of the recent list and reports it. Tapping a recent color reports it at once
 * without touching the stored list. Cancel only closes the popup.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import app.core.PreferenceHelper;

import com.zalterex.notepad.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

public class ColorPickerPopup extends PopupWindow {
	  private ColorPickerView colorPickerView;
	  private ImageView selectedColorView;
	  private Context context;
	  /**
	   * The constructor overwrites this default with defaultColor, which must be a string
	   * Color.parseColor accepts, or setupViews throws.
	   */
	  private String selectedColor="#000000";
	  /**
	   * The adapter reads this field on each call, and loadRecentColors replaces the list object
	   * after the adapter is attached.
	   */
	  private ArrayList recentColors=new ArrayList();
	  private ColorPickerPopup.OnColorSelectedListener listener;
	  

	  public ColorPickerPopup(Context context, ColorPickerPopup.OnColorSelectedListener listener,String defaultColor) {
	    super(context);
	    this.context = context;
	    this.listener = listener;
	    this.selectedColor=defaultColor;	    
	    
	    initPopup();
	  }

	  private void initPopup() {

	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.all_color_palate, null);

	    setupViews(popupView);

	    setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    setOutsideTouchable(true);
	    setContentView(popupView);
	    // This second call is the one that draws the preview. The call inside setupViews returns
	    // early because the content view is not set until just before this line.
	    updatePreview();
	    
	    setFocusable(true);
	  }
	  
	  private void loadRecentColors() {
		    // The empty JSON array is the default, so an unused key loads as an empty list.
		    String colorsJson = PreferenceHelper.getString("PREFKEY_RECENTLY_USED_COLORS",  new JSONArray().toString(),this.context);
		    recentColors=new ArrayList();
		    try {
			    JSONArray colors=new JSONArray(colorsJson);	    
			    for(int i=0;i<colors.length();i++)	    	
			    	recentColors.add(colors.getString(i));			    
		    } catch (JSONException e) {
				e.printStackTrace();
			}	    
		    
		    
		  }

	  private void setupViews(View popupView) {
	    GridView gridView = popupView.findViewById(R.id.gridview);
	    final ColorAdapter adapter = new ColorAdapter();
	    gridView.setAdapter(adapter);
	    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        // A recent color is reported and the popup closed without saveRecentColor, so the
	        // order of the recent list does not change.
	        selectedColor = adapter.getItem(position).toString();
	        if (listener != null) {
	          listener.onColorSelected(selectedColor);
	        }
	        dismiss();
	      }
	    });

	    selectedColorView = popupView.findViewById(R.id.selectedColor);
	    colorPickerView = popupView.findViewById(R.id.colorPicker);
	    colorPickerView.setInitialColor(Color.parseColor(selectedColor));
	    
	    colorPickerView.subscribe(new ColorObserver()
	    {   // keep the picked color and refresh the preview
	        @Override
	        public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
	            // Only the low 24 bits are kept, so alpha is dropped. For example, 0xFF3366CC
	            // becomes "#3366CC".
	            selectedColor = String.format("#%06X", 0xFFFFFF & color);
	            updatePreview();
	        }
	    });

	    View button=popupView.findViewById(R.id.button_cancel);
	    button.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        dismiss();
	      }
	    });

	    button=popupView.findViewById(R.id.button_done);
	    button.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        saveRecentColor();
	        // The listener is called without a null check, so this popup needs a non-null listener
	        // whenever Done can be pressed.
	        listener.onColorSelected(selectedColor);
	        dismiss();
	      }
	    });
	    
	    
	    loadRecentColors();
	    updatePreview();
	  }


	  private void updatePreview() {
	    if (selectedColorView == null || getContentView() == null) {
	      return;
	    }

	    Drawable coloredCircle = getContentView().getResources().getDrawable(R.drawable.circle);
	    coloredCircle.setTint(Color.parseColor(selectedColor));

	    selectedColorView.setImageDrawable(coloredCircle);
	  }

	  private void saveRecentColor() {
	    // Normalises the color to uppercase #RRGGBB without alpha, so the same color typed in
	    // different forms is not stored twice.
	    selectedColor = String.format("#%06X", 0xFFFFFF & Color.parseColor(selectedColor));
	    if (recentColors.contains(selectedColor)) {
	      recentColors.remove(selectedColor);
	    }

	    // Moves the color to the front. For example, with ten colors stored and a new one picked,
	    // the list grows to eleven and index 10, the oldest, is dropped.
	    recentColors.add(0,selectedColor);
	    if (recentColors.size() > 10) {
	      recentColors.remove(10);
	    }
	    
	        
	    // After the trim above the size is already at most ten, so every remaining color is
	    // written to the JSON array.
	    int drawCount = recentColors.size() > 10 ? 10 : recentColors.size();
	    JSONArray colors=new JSONArray();
	    
	    for(int i=0;i<drawCount;i++) {
	    	colors.put(recentColors.get(i));	      
	    }
	    
	    PreferenceHelper.putString("PREFKEY_RECENTLY_USED_COLORS", colors.toString(),this.context);

	  }

	  public interface OnColorSelectedListener {
	    void onColorSelected(String selectedColor);
	  }

	  class ColorAdapter extends BaseAdapter {
	    @Override
	    public int getCount() {
	      // Shows at most ten recent colors, and zero when the list is null.
	      if(recentColors==null)
	    	  return 0;
	      else if(recentColors.size()<=10)
	    	  return recentColors.size();
	      else
	    	  return 10;
	    }

	    @Override
	    public Object getItem(int position) {
	      return recentColors.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	      return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      ColorViewHolder colorViewHolder;

	      if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.color_palate_item, parent, false);
	        colorViewHolder = new ColorViewHolder();
	        convertView.setTag(colorViewHolder);
	      } else {
	        colorViewHolder = (ColorViewHolder) convertView.getTag();
	      }

	      colorViewHolder.colorView = convertView.findViewById(R.id.color);
	      Drawable coloredCircle = context.getResources().getDrawable(R.drawable.circle);
	      // Stored entries are #RRGGBB strings written by saveRecentColor, so parseColor can read
	      // them back.
	      coloredCircle.setTint(Color.parseColor((String)recentColors.get(position)));
	      colorViewHolder.colorView.setImageDrawable(coloredCircle);

	      return convertView;
	    }

	    class ColorViewHolder {
	      ImageView colorView;
	    }
	  }
	}
