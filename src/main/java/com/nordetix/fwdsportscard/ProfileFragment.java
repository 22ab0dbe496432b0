/*
 * Shows the signed-in Parse user's profile and lets them edit each player field through dialogs.
 * updateInterface reads the current ParseUser and fills the text views. It converts stored metric
 * height and weight to feet and inches or pounds when the units field is imperial. It maps 1-based
 * stored choices onto the string arrays loaded in onAttach. onClick opens one dialog per control;
 * a choice is put on the user, queued with saveEventually and redrawn through updateInterface.
 * Tapping the picture opens an image chooser; onActivityResult crops the result, uploads two JPEG
 * sizes and then attaches both files to the user.
 */
package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProfileFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "ProfileFragment";
	
	/**
	 * Units code read from the user's "units" field by updateInterface and set by the units
	 * dialog; the height and weight dialogs read it to pick ranges and conversions.
	 */
	private int numberUnit;
	/**
	 * Dialog and label texts loaded from resources in onAttach; stored 1-based values index into
	 * these arrays after subtracting one.
	 */
	private CharSequence[] unitsItems = null;
	private String[] playerPositionItems = null;
	private CharSequence[] playerShootsItems = null;
	private CharSequence[] playerCategoryItems = null;
	private CharSequence[] playerGenderItems = null;
	
	/**
	 * Request code that ties the chooser result back to onActivityResult.
	 */
	private static final int PICK_IMAGE = 1;
	
	/**
	 * Static so the planned file location is still at hand when the result arrives;
	 * onActivityResult uses it when the result carries no data.
	 */
	private static Uri outputFileUri;
	private static Uri selectedImageUri;

	/**
	 * Imperial height bounds are whole feet for the first picker; the metric bounds are whole
	 * centimetres.
	 */
	private static final int HEIGHT_MIN_IMPERIAL = 3;
	private static final int HEIGHT_MAX_IMPERIAL = 8;
	/**
	 * Weight bounds are whole pounds (imperial) or whole kilograms (metric) for the first weight
	 * picker.
	 */
	private static final int WEIGHT_MIN_IMPERIAL = 22;
	private static final int WEIGHT_MAX_IMPERIAL = 400;
	private static final int HEIGHT_MIN_METRIC = 120;
	private static final int HEIGHT_MAX_METRIC = 243;
	private static final int WEIGHT_MIN_METRIC = 10;
	private static final int WEIGHT_MAX_METRIC = 180;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Every clickable control uses this fragment as its listener, so onClick dispatches on the
		// view id.
		View v = inflater.inflate(R.layout.fragment_profile, container, false);
		

		ParseImageView imageView = (ParseImageView)v.findViewById(R.id.profileImage);
		imageView.setOnClickListener(this);
		Button buttonPlayerHeight = (Button)v.findViewById(R.id.buttonPlayerHeight);
		buttonPlayerHeight.setOnClickListener(this);
		Button buttonPlayerWeight = (Button)v.findViewById(R.id.buttonPlayerWeight);
		buttonPlayerWeight.setOnClickListener(this);
		Button buttonPlayerGender = (Button)v.findViewById(R.id.buttonPlayerGender);
		buttonPlayerGender.setOnClickListener(this);
		Button buttonPlayerUnits = (Button)v.findViewById(R.id.buttonUnits);
		buttonPlayerUnits.setOnClickListener(this);
		Button buttonPlayerCategory = (Button)v.findViewById(R.id.buttonPlayerCategory);
		buttonPlayerCategory.setOnClickListener(this);
		Button buttonPlayerNumber = (Button)v.findViewById(R.id.buttonPlayerNumber);
		buttonPlayerNumber.setOnClickListener(this);
		Button buttonPlayerPosition = (Button)v.findViewById(R.id.buttonPlayerPosition);
		buttonPlayerPosition.setOnClickListener(this);
		Button buttonPlayerShoots = (Button)v.findViewById(R.id.buttonPlayerShoots);
		buttonPlayerShoots.setOnClickListener(this);

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Runs before onCreateView and onResume, so the arrays are filled before updateInterface
		// or any dialog indexes them.
		playerPositionItems = getResources().getStringArray(R.array.player_positions);
		unitsItems = getResources().getStringArray(R.array.units);
		playerShootsItems = getResources().getStringArray(R.array.player_shoots);
		playerCategoryItems = getResources().getStringArray(R.array.player_categories);
		playerGenderItems = getResources().getStringArray(R.array.player_genders);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refresh user from server, show cached values meanwhile
		ParseUser user = ParseUser.getCurrentUser();
		// The cached user is drawn at once below, and drawn again when the server copy arrives.
		user.fetchInBackground(new GetCallback<ParseUser>() {
			public void done(ParseUser arg0, ParseException arg1) {
				try {
					// Any exception here is caught and dropped; getView() is null once the view is
					// destroyed, which would otherwise throw in updateInterface.
					updateInterface();
				} catch (Exception e) {}
			}
		});
		
		updateInterface();
		
	}
	
	/**
	 * Redraws every profile field from the current ParseUser. It also reloads numberUnit from
	 * "units", so the dialogs opened afterwards follow the stored unit. Height and weight are
	 * stored metric; a value of 0 or less shows as blank.
	 */
	private void updateInterface() {
		ParseUser user = ParseUser.getCurrentUser();
		
		numberUnit = user.getInt("units");
		
		TextView textViewName = (TextView)getView().findViewById(R.id.textViewName);
		textViewName.setText(user.getString("displayName"));
		
		TextView textViewEmail = (TextView)getView().findViewById(R.id.textViewEmail);
		String userEmail = user.getEmail();
		// Falls back to the "facebookEmail" field when the account email is null or empty.
		if (userEmail != null && ! userEmail.isEmpty()) {
			textViewEmail.setText(user.getEmail());
		} else {
			textViewEmail.setText(user.getString("facebookEmail"));
		}
		
		
		TextView textViewLocation = (TextView)getView().findViewById(R.id.textViewLocation);
		textViewLocation.setText(user.getString("location"));
		
		ParseImageView profileImage = (ParseImageView)getView().findViewById(R.id.profileImage);
		ParseFile imageFile = (ParseFile)user.get("profilePictureMedium");
		// Without a stored file the image view is left as it is rather than cleared.
		if (imageFile != null) {
			profileImage.setParseFile(imageFile);
			profileImage.loadInBackground();
		}
		
		// Height
		double playerHeight = user.getDouble("height");
		TextView textViewPlayerHeight = (TextView)getView().findViewById(R.id.textViewPlayerHeight);
		// If we have a value
		if (playerHeight > 0) {
			// If units are imperial
			if (numberUnit == Constants.kUserUnitsImperial) {
				// Convert to whole inches, rounded
				int valueInches = (int)(0.3937*playerHeight + 0.5);
				// Print feet and inches combined
				int ftValue = valueInches/12;
				// Example: 180 cm gives 0.3937*180 + 0.5 = 71.37, truncated to 71 inches, then
				// 71/12 = 5 ft and 71 - 60 = 11 in.
				int inValue = valueInches - (ftValue * 12);
				textViewPlayerHeight.setText(String.format("%d ft %d in", ftValue, inValue));
			} else {
				// Metric height shows one decimal, matching the tenths picker in the height
				// dialog.
				textViewPlayerHeight.setText(String.format("%.1f cm", playerHeight));
			}
		} else {
			textViewPlayerHeight.setText("");
		}
		
		// Weight
		double playerWeight = user.getDouble("weight");
		TextView textViewPlayerWeight = (TextView)getView().findViewById(R.id.textViewPlayerWeight);
		// If we have a value
		if (playerWeight > 0) {
			// If units are imperial
			if (numberUnit == Constants.kUserUnitsImperial) {
				// Example: 80 kg times 2.2046 is 176.368, printed as "176.4 lbs".
				double valueImperial = playerWeight*2.2046;
				textViewPlayerWeight.setText(String.format("%.1f lbs", valueImperial));
			} else {
				textViewPlayerWeight.setText(String.format("%.1f kg", playerWeight));
			}
		} else {
			textViewPlayerWeight.setText("");
		}
		
		// Gender
		int gender = user.getInt("gender");
		TextView textViewPlayerGender = (TextView)getView().findViewById(R.id.textViewPlayerGender);
		// Gender is stored 1-based; 0 means unset, and any value outside the array shows blank.
		if (gender > 0 && gender <= playerGenderItems.length) {
			textViewPlayerGender.setText(playerGenderItems[gender-1]);
		} else {
			textViewPlayerGender.setText("");
		}
		
		// Units
		TextView textViewUnits = (TextView)getView().findViewById(R.id.textViewUnits);
		// Any units code other than metric shows the second entry.
		if (numberUnit == Constants.kUserUnitsMetric) {
			// Metric
			textViewUnits.setText(unitsItems[0]);
		} else {
			// Imperial
			textViewUnits.setText(unitsItems[1]);
		}
		
		// Player number
		int playerNumber = user.getInt("playerNumber");
		TextView textViewPlayerNumber = (TextView)getView().findViewById(R.id.textViewPlayerNumber);
		// A stored 0, which the number dialog writes for unparseable input, shows as blank.
		if (playerNumber > 0) {
			textViewPlayerNumber.setText(Integer.toString(playerNumber));
		} else {
			textViewPlayerNumber.setText("");
		}
	
		// Position
		int playerPosition = user.getInt("playerPosition");
		TextView textViewPlayerPosition = (TextView)getView().findViewById(R.id.textViewPlayerPosition);
		// Same 1-based rule as gender: stored n shows playerPositionItems[n-1].
		if (playerPosition > 0 && playerPosition <= playerPositionItems.length) {
			textViewPlayerPosition.setText(playerPositionItems[playerPosition-1]);
		} else {
			textViewPlayerPosition.setText("");
		}
		
		// Shoots
		int playerShoots = user.getInt("playerShoots");
		TextView textViewPlayerShoots = (TextView)getView().findViewById(R.id.textViewPlayerShoots);
		// Same 1-based rule: stored n shows playerShootsItems[n-1].
		if (playerShoots > 0 && playerShoots <= playerShootsItems.length) {
			textViewPlayerShoots.setText(playerShootsItems[playerShoots-1]);
		} else {
			textViewPlayerShoots.setText("");
		}
		
		// Player category
		int playerCategory = user.getInt("playerCategory");
		TextView textViewPlayerCategory = (TextView)getView().findViewById(R.id.textViewPlayerCategory);
		// Stored category codes do not follow the array order, so they are remapped to a 1-based
		// array position first. Codes 1 and 2 keep their place, 8 moves to position 3, and 3 to 7
		// shift up by one. Example: stored 8 shows playerCategoryItems[2]; stored 3 shows
		// playerCategoryItems[3].
		if (playerCategory > 0 && playerCategory <= playerCategoryItems.length) {
			int adjustedPlayerCategory = 0;
			switch (playerCategory) {
			
			case 3:
				adjustedPlayerCategory = playerCategory+1;
				break;
			case 1:
				adjustedPlayerCategory = playerCategory;
				break;
			case 2:
				adjustedPlayerCategory = playerCategory;
				break;
			case 8:
				adjustedPlayerCategory = 3;
				break;
			case 4:
				adjustedPlayerCategory = playerCategory+1;
				break;
			case 5:
				adjustedPlayerCategory = playerCategory+1;
				break;
			case 6:
				adjustedPlayerCategory = playerCategory+1;
				break;
			case 7:
				adjustedPlayerCategory = playerCategory+1;
				break;
			default:
				break;
				
			}
			textViewPlayerCategory.setText(playerCategoryItems[adjustedPlayerCategory-1]);
		} else {
			textViewPlayerCategory.setText("");
		}

	}

	@Override
	public void onClick(View v) {
		// Each case reads the field's current value from the cached user to preselect the dialog.
		// It then writes the chosen value back the same way: put, saveEventually, updateInterface.
		switch (v.getId()) {
		case R.id.profileImage:
			editImage();
			break;

		case R.id.buttonPlayerCategory:
			
			// Get current value
			int playerCategory = ParseUser.getCurrentUser().getInt("playerCategory");

			// Adjust for array indexing
			int adjustedPlayerCategory = 0;
			// Same code-to-position mapping as in updateInterface; a stored value outside the
			// array leaves the preselection at index 0.
			if (playerCategory > 0 && playerCategory <= playerCategoryItems.length) {
			
				switch (playerCategory) {
				
				case 3:
					adjustedPlayerCategory = playerCategory+1;
					break;
				case 1:
					adjustedPlayerCategory = playerCategory;
					break;
				case 2:
					adjustedPlayerCategory = playerCategory;
					break;
				case 8:
					adjustedPlayerCategory = 3;
					break;
				case 4:
					adjustedPlayerCategory = playerCategory+1;
					break;
				case 5:
					adjustedPlayerCategory = playerCategory+1;
					break;
				case 6:
					adjustedPlayerCategory = playerCategory+1;
					break;
				case 7:
					adjustedPlayerCategory = playerCategory+1;
					break;
				default:
					break;
	
				}
				
				// Converts the 1-based position to the 0-based index the single-choice list
				// expects. Example: stored 8 maps to 3 and preselects index 2.
				adjustedPlayerCategory = adjustedPlayerCategory - 1;
			}

			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setTitle(R.string.category);
			builder1.setSingleChoiceItems(playerCategoryItems, adjustedPlayerCategory, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					
					// Adjust for array indexing
					int adjustedPlayerCategory = 0;
					// Inverse of the display mapping, keyed on the 1-based position. Position 3
					// stores code 8, positions 4 to 8 store one less, and 1 and 2 store
					// themselves. Example: tapping index 2 stores 8; tapping index 3 stores 3.
					switch (item+1) {
					
					case 3:
						adjustedPlayerCategory = 8;
						break;
					case 1:
						adjustedPlayerCategory = item+1;
						break;
					case 2:
						adjustedPlayerCategory = item+1;
						break;
					case 0:
						adjustedPlayerCategory = item+1;
						break;
					case 8:
						adjustedPlayerCategory = item;
						break;
					case 4:
						adjustedPlayerCategory = item;
						break;
					case 5:
						adjustedPlayerCategory = item;
						break;
					case 6:
						adjustedPlayerCategory = item;
						break;
					case 7:
						adjustedPlayerCategory = item;
						break;
					default:
						break;
		
					}
					
					ParseUser user = ParseUser.getCurrentUser();
					// Stored as the category code, not the array position, so updateInterface and
					// the preselection above can map it back.
					user.put("playerCategory", adjustedPlayerCategory);
					user.saveEventually();
					updateInterface();
					dialog.dismiss();
				}
			});

			AlertDialog alert1 = builder1.create();
			alert1.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();                       
				}
			});
			alert1.show();
			
			break;

		case R.id.buttonPlayerHeight:
			
			final double playerHeight = ParseUser.getCurrentUser().getDouble("height");

		    View npView = getActivity().getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
		    final NumberPicker picker1 = (NumberPicker) npView.findViewById(R.id.picker1);
	    	TextView textViewUnit1 = (TextView)npView.findViewById(R.id.textViewUnit1);
		    final NumberPicker picker2 = (NumberPicker) npView.findViewById(R.id.picker2);
	    	TextView textViewUnit2 = (TextView)npView.findViewById(R.id.textViewUnit2);
	    	// Imperial uses a feet picker and a 0 to 11 inch picker; metric uses whole centimetres
	    	// plus a tenths picker. With wrapping off, NumberPicker clamps a start value outside
	    	// its range, so an unset height of 0 opens at the minimum.
	    	if (numberUnit == Constants.kUserUnitsImperial) {
	    		// Imperial
	    	    picker1.setMaxValue(HEIGHT_MAX_IMPERIAL);
	    	    picker1.setMinValue(HEIGHT_MIN_IMPERIAL);
	    	    picker1.setWrapSelectorWheel(false);
	    	    textViewUnit1.setText("ft");
	    	    picker2.setMaxValue(11);
	    	    picker2.setMinValue(0);
	    	    picker2.setWrapSelectorWheel(false);
	    	    textViewUnit2.setText("in");
	    	    // Set picker values
			  	int valueInches = (int)(0.3937*playerHeight + 0.5);
			  	int ftValue = valueInches/12;
			  	int inValue = valueInches - (ftValue * 12);
	    	    picker1.setValue(ftValue);
				picker2.setValue(inValue);
	    	} else {
	    		// Metric
	    	    picker1.setMaxValue(HEIGHT_MAX_METRIC);
	    	    picker1.setMinValue(HEIGHT_MIN_METRIC);
	    	    picker1.setWrapSelectorWheel(false);
	    	    textViewUnit1.setText(".");
	    	    picker2.setMaxValue(9);
	    	    picker2.setMinValue(0);
	    	    picker2.setWrapSelectorWheel(false);
	    	    textViewUnit2.setText("cm");
	    	    // Set picker values
	    	    picker1.setValue((int)Math.floor(playerHeight));
	    	    picker2.setValue((int)Math.round((playerHeight-Math.floor(playerHeight))*10));
	    	}
	    	
	    	AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
	    	builder3.setTitle(R.string.height);
	    	builder3.setView(npView);

	    	builder3.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() { 
	    	    public void onClick(DialogInterface dialog, int whichButton) { 
	    	    	
	    	    	double playerHeight;
	    	    	// Both branches produce centimetres, so "height" is always stored metric
	    	    	// whatever the display unit.
	    	    	if (numberUnit == Constants.kUserUnitsImperial) {
	    	    		// Imperial
				    	// Height in inches from both pickers
				    	int valueInches = (12 * picker1.getValue()) + picker2.getValue();
				    	// Convert to metric to store
				    	playerHeight = valueInches/.3937;
	    	    	} else {
	    	    		// Metric
	    	    		playerHeight = picker1.getValue() + (picker2.getValue()/10.0);
	    	    	}
	    	    	// Example: 5 ft 11 in is 71 inches, and 71 / 0.3937 stores about 180.34 cm,
	    	    	// which shows again as 5 ft 11 in.
	    	    	ParseUser user = ParseUser.getCurrentUser();
	    	    	// Store metric
	    	    	user.put("height", playerHeight);
	    	    	user.saveEventually();
	    	    	updateInterface();
	    	    } 
	    	}); 
	    	
	    	// Only a Done button is set; a dialog closed any other way changes nothing.
	    	AlertDialog alert = builder3.create();
	    	alert.show();

			break;

		case R.id.buttonPlayerWeight:
			
			final double playerWeight = ParseUser.getCurrentUser().getDouble("weight");

			View npView1 = getActivity().getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
		    final NumberPicker picker3 = (NumberPicker) npView1.findViewById(R.id.picker1);
	    	TextView textViewUnit3 = (TextView)npView1.findViewById(R.id.textViewUnit1);
		    final NumberPicker picker4 = (NumberPicker) npView1.findViewById(R.id.picker2);
	    	TextView textViewUnit4 = (TextView)npView1.findViewById(R.id.textViewUnit2);
	    	// Imperial weight opens with pounds rounded to tenths and splits them across the whole
	    	// and tenths pickers.
	    	if (numberUnit == Constants.kUserUnitsImperial) {
	    		// Imperial
	    	    picker3.setMaxValue(WEIGHT_MAX_IMPERIAL);
	    	    picker3.setMinValue(WEIGHT_MIN_IMPERIAL);
	    	    picker3.setWrapSelectorWheel(false);
	    	    textViewUnit3.setText(".");
	    	    picker4.setMaxValue(9);
	    	    picker4.setMinValue(0);
	    	    picker4.setWrapSelectorWheel(false);
	    	    textViewUnit4.setText("lbs");
	    	    // Set picker values
			  	// Rounded to tenths first, so a fraction of .95 or more carries into the pounds.
			  	double playerWeightConverted = Math.round(playerWeight*2.2046*10)/10.0;
	    	    picker3.setValue((int)Math.floor(playerWeightConverted));
	    	    // Example: 80 kg is 176.37 lbs, which sets 176 and 4.
	    	    picker4.setValue((int)((playerWeightConverted-Math.floor(playerWeightConverted))*10+.5));
			  	
	    	} else {
	    		// Metric
	    	    picker3.setMaxValue(WEIGHT_MAX_METRIC);
	    	    picker3.setMinValue(WEIGHT_MIN_METRIC);
	    	    picker3.setWrapSelectorWheel(false);
	    	    textViewUnit3.setText(".");
	    	    picker4.setMaxValue(9);
	    	    picker4.setMinValue(0);
	    	    picker4.setWrapSelectorWheel(false);
	    	    textViewUnit4.setText("kg");
	    	    // Set picker values
	    	    picker3.setValue((int)Math.floor(playerWeight));
	    	    picker4.setValue((int)((playerWeight-Math.floor(playerWeight))*10+.5));
	    	}
	    	
	    	AlertDialog.Builder builder4 = new AlertDialog.Builder(getActivity());
	    	builder4.setTitle(R.string.weight);
	    	builder4.setView(npView1);
	    	
	    	builder4.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() { 
	    	    public void onClick(DialogInterface dialog, int whichButton) { 
	    	    	
	    	    	double playerWeight;
	    	    	
	    	    	// Both branches give kilograms, so "weight" is stored metric. Example: 176.4
	    	    	// lbs / 2.2046 stores about 80.01 kg.
	    	    	if (numberUnit == Constants.kUserUnitsImperial) {
				    	// Weight in lbs from both pickers
				    	double valueLbs = picker3.getValue() + (picker4.getValue()/10.0);
				    	// Convert to metric to store
				    	playerWeight = valueLbs/2.2046;
			    	} else {
			    		// Metric
			    		playerWeight = picker3.getValue() + (picker4.getValue()/10.0);
			    	}
	    	    	ParseUser user = ParseUser.getCurrentUser();
	    	    	// Store metric
	    	    	user.put("weight", playerWeight);
	    	    	user.saveEventually();
	    	    	updateInterface();
	    	    }
	    	}); 
	    	
	    	AlertDialog alert2 = builder4.create();
	    	alert2.show();
			
			break;
			
		case R.id.buttonPlayerGender:
			
			int gender = ParseUser.getCurrentUser().getInt("gender");
			// Converts the 1-based stored gender to a list index; an unset 0 stays 0 and
			// preselects the first entry.
			if (gender > 0) {
				gender = gender-1;
			}
			
		    AlertDialog.Builder builder7 = new AlertDialog.Builder(getActivity());
		    builder7.setTitle(R.string.gender);
		    builder7.setSingleChoiceItems(playerGenderItems, gender, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	// Stores the 1-based position so that 0 keeps meaning unset.
		        	int gender = item+1;
		        	ParseUser user = ParseUser.getCurrentUser();
		        	user.put("gender", gender);
		        	user.saveEventually();
		        	updateInterface();
		            dialog.dismiss();
		        }
		    });

		    AlertDialog alert7 = builder7.create();
			alert7.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();                       
		        }
		    });
		    alert7.show();
			
			break;
			
		case R.id.buttonUnits:
			
		    // Index 0 of unitsItems is metric and index 1 imperial; this mirrors the mapping in
		    // the click handler below.
		    int unitsIndex = 0;
		    if (numberUnit == Constants.kUserUnitsImperial) {
		    	unitsIndex = 1;
		    }
	    	
	    	AlertDialog.Builder builder5 = new AlertDialog.Builder(getActivity());
	    	builder5.setTitle(R.string.units);

	    	builder5.setSingleChoiceItems(unitsItems, unitsIndex, new DialogInterface.OnClickListener() { 
	    	    public void onClick(DialogInterface dialog, int item) { 
	    	    	if (item == 0) {
	    	    		// numberUnit is set here as well as stored, so the next height or weight
	    	    		// dialog uses the new unit even before the save reaches the server.
	    	    		numberUnit = Constants.kUserUnitsMetric;
	    	    	} else {
	    	    		numberUnit = Constants.kUserUnitsImperial;
	    	    	}
					ParseUser user = ParseUser.getCurrentUser();
					user.put("units", numberUnit);
					user.saveEventually();
	    	    	updateInterface();
		            dialog.dismiss();
	    	    } 
	    	}); 
	    	
	    	AlertDialog alert5 = builder5.create();
	    	alert5.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();                       
		        }
		    });
	    	alert5.show();					
			
			break;
			
		case R.id.buttonPlayerNumber:
			
			// Opens a numeric text field prefilled with the current number; an unset 0 leaves it
			// empty.
			int playerNumber = ParseUser.getCurrentUser().getInt("playerNumber");
			
			AlertDialog.Builder builder6 = new AlertDialog.Builder(getActivity());
			builder6.setTitle(R.string.number);
			
			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			if (playerNumber > 0) {
				input.setText(Integer.toString(playerNumber));
			}
			
			builder6.setView(input);
			AlertDialog alert6 = builder6.create();
			
			alert6.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	            	int playerNumber = 0;
	            	try {
	            		// Empty or unparseable input falls back to 0, which updateInterface shows
	            		// as blank.
	            		playerNumber = Integer.parseInt(input.getText().toString());
	            	} catch(NumberFormatException nfe) {
	            	  System.out.println("Could not parse " + nfe);
	            	}
		        	ParseUser user = ParseUser.getCurrentUser();
		        	user.put("playerNumber", playerNumber);
		        	user.saveEventually();
		        	updateInterface();
		        	dialog.dismiss();
	        	}	
			});
			
			alert6.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();                       
		        }
		    });
			
			alert6.show();
			
			// This makes the keyboard automatically appear
			input.requestFocus();
			// The 200 ms delay gives the dialog time to show before the soft keyboard is asked for
			// the focused field.
			input.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			        InputMethodManager keyboard = (InputMethodManager)
			        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			        keyboard.showSoftInput(input, 0);
			    }
			}, 200);
			
			break;
			
		case R.id.buttonPlayerPosition:
			
			int playerPosition = ParseUser.getCurrentUser().getInt("playerPosition");
			// Same 1-based handling as gender: unset preselects index 0 and a choice stores item +
			// 1.
			if (playerPosition > 0) {
				playerPosition = playerPosition-1;
			}
		    AlertDialog.Builder builder8 = new AlertDialog.Builder(getActivity());
		    builder8.setTitle(R.string.position);
		    builder8.setSingleChoiceItems(playerPositionItems, playerPosition, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	int playerPosition = item+1;
		        	ParseUser user = ParseUser.getCurrentUser();
		        	user.put("playerPosition", playerPosition);
		        	user.saveEventually();
		        	updateInterface();
		            dialog.dismiss();
		        }
		    });
		    AlertDialog alert3 = builder8.create();
		    alert3.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();                       
		        }
		    });
		    alert3.show();
			
			break;
			

		case R.id.buttonPlayerShoots:
			
			int playerShoots = ParseUser.getCurrentUser().getInt("playerShoots");
			// Same 1-based handling as position and gender.
			if (playerShoots > 0) {
				playerShoots = playerShoots-1;
			}
		    AlertDialog.Builder builder9 = new AlertDialog.Builder(getActivity());
		    builder9.setTitle("Shoots");
		    builder9.setSingleChoiceItems(playerShootsItems, playerShoots, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	int playerShoots = item+1;
		        	ParseUser user = ParseUser.getCurrentUser();
		        	user.put("playerShoots", playerShoots);
		        	user.saveEventually();
		        	updateInterface();
		            dialog.dismiss();
		        }
		    });
		    AlertDialog alert4 = builder9.create();
		    alert4.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();                       
		        }
		    });
		    alert4.show();
			
			break;
			
		}
	}
	

	private void editImage() {
		openImageIntent();
	}
	
	// Open chooser for picking an image
	private void openImageIntent() {
		// Determine Uri of camera image to save.
		final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
		// Builds a timestamped JPEG path in a folder on external storage and keeps its Uri in
		// outputFileUri. The chooser itself offers only ACTION_GET_CONTENT for any image type.
		root.mkdirs();
		final String fname = "img_"+ System.currentTimeMillis() + ".jpg";
		final File imageFile = new File(root, fname);
		outputFileUri = Uri.fromFile(imageFile);
		 
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		final Intent chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.select_source));

		// Started from the fragment, so the result comes back to this fragment's onActivityResult
		// with PICK_IMAGE.
		this.startActivityForResult(chooserIntent, PICK_IMAGE);
	}

	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == PICK_IMAGE) {
	            final boolean isCamera;
	            // A result with no data, or with the image-capture action, is read from
	            // outputFileUri; otherwise the picked content Uri in the data is used.
	            if (data == null) {
	                isCamera = true;
	            } else {
	                final String action = data.getAction();
	                if (action == null) {
	                    isCamera = false;
	                } else {
	                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
	                }
	            }
	 
	            if (isCamera) {
	                selectedImageUri = outputFileUri;
	            } else {
	                selectedImageUri = data == null ? null : data.getData();
	            }

				Bitmap bitmap = null;
				Bitmap ThumbImage = null;
				try {
					// An exception from decoding is only printed. ThumbImage then stays null,
					// which clears the image view below and skips the upload.
					bitmap = MediaStore.Images.Media.getBitmap(this.getActivity().getContentResolver(), selectedImageUri);
					int dimension = Constants.kMediumThumbnailImageSize;
					// ThumbnailUtils.extractThumbnail scales and center-crops to a square of the
					// medium size.
					ThumbImage = ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
			        e.printStackTrace();
				}
				
				ParseImageView imageView = (ParseImageView)getView().findViewById(R.id.profileImage);
				imageView.setImageBitmap(ThumbImage);
				
				// Get parse user for image
				if (ThumbImage != null) {
					final ParseUser user = ParseUser.getCurrentUser();
					
					// Scale bitmap to size for medium
					int mediumWidth = Constants.kMediumThumbnailImageSize;
					// Keeps the aspect ratio of the square thumbnail, so each height equals its
					// width. Example: a 200-pixel width gives height 200*200/200 = 200.
					int mediumHeight = ThumbImage.getHeight()*mediumWidth/ThumbImage.getWidth();
					Bitmap mediumBitmap = Bitmap.createScaledBitmap(ThumbImage, mediumWidth, mediumHeight, false);
					
					// Scale bitmap to size for small
					int smallWidth = Constants.kSmallThumbnailImageSize;
					int smallHeight = ThumbImage.getHeight()*smallWidth/ThumbImage.getWidth();
					Bitmap smallBitmap = Bitmap.createScaledBitmap(ThumbImage, smallWidth, smallHeight, false);
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Both sizes are encoded as JPEG at quality 50 into separate byte arrays.
					mediumBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					byte[] scaledData = bos.toByteArray();
		
					// Store both sizes on Parse
					final ParseFile mediumPhotoFile = new ParseFile(scaledData);
					
					 bos = new ByteArrayOutputStream();
					smallBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					scaledData = bos.toByteArray();
					final ParseFile smallPhotoFile = new ParseFile(scaledData);
					
					// Both files are uploaded in the background, one after the other, and the
					// user takes them and is saved only once both are stored. A failed upload is
					// only logged and leaves the user as it was. updateInterface reads only
					// "profilePictureMedium".
					mediumPhotoFile.saveInBackground(new SaveCallback() {
						public void done(ParseException e) {
							if (e != null) {
								e.printStackTrace();
								return;
							}
							smallPhotoFile.saveInBackground(new SaveCallback() {
								public void done(ParseException e) {
									if (e != null) {
										e.printStackTrace();
										return;
									}
									// Both files are set together in this callback, so the user
									// never holds only one of the two sizes.
									user.put("profilePictureMedium", mediumPhotoFile);
									user.put("profilePictureSmall", smallPhotoFile);
									user.saveEventually();
								}
							});
						}
					});
					
				}
				
			}

		}
	}


}
