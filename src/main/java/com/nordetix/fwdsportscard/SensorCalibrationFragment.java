/*
 * Shows and edits a user's stick calibration settings, which are stored as fields on the current
 * ParseUser: game type, stick length, flex, brand, model, an automatic-threshold switch, and
 * impact and shot thresholds. onCreateView routes clicks from every control to the single onClick
 * handler. onAttach loads the game type labels before anything indexes them. onResume redraws at
 * once from the local user and again after a background fetch from the server. Each edit in
 * onClick puts the new value on the user, queues it with saveEventually and calls updateInterface,
 * so the screen shows the local value without waiting for the server.
 */
package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * One onClick implementation serves every control, telling them apart by view id, so each control
 * wired in onCreateView needs a matching case in onClick.
 */
public class SensorCalibrationFragment extends Fragment implements View.OnClickListener {
	
    private final static String TAG = "SensorCalibrationFragment";

    /**
     * Null until onAttach fills it from the game_types string array. The stored
     * calibrationGameType is used as a raw index into it, so stored values must lie within the
     * array's bounds.
     */
    private CharSequence[] gameTypeItems = null;
	/**
	 * Index 0 is the blank "not set" entry, which pairs with a stored length of 0. Indexes 1 to 37
	 * pair with centimetre values 107 to 198 through the switches in updateInterface and onClick,
	 * for example 1 to 107 and 37 to 198. Any entry added here needs a case in all three switches.
	 */
	private final CharSequence[] stickLengthItems = new CharSequence[] {"", "42\" (107cm)", "43\" (109cm)", "44\" (112cm)", "45\" (114cm)", "46\" (117cm)", "47\" (119cm)", "48\" (122cm)", "49\" (125cm)", "50\" (127cm)", "51\" (130cm)", "52\" (132cm)", "53\" (135cm)", "54\" (137cm)", "55\" (140cm)", "56\" (142cm)", "57\" (145cm)", "58\" (147cm)", "59\" (150cm)", "60\" (152cm)", "61\" (155cm)", "62\" (158cm)", "63\" (160cm)", "64\" (163cm)", "65\" (165cm)", "66\" (168cm)", "67\" (170cm)", "68\" (173cm)", "69\" (175cm)", "70\" (178cm)", "71\" (180cm)", "72\" (183cm)", "73\" (185cm)", "74\" (188cm)", "75\" (190cm)", "76\" (193cm)", "77\" (196cm)", "78\" (198cm)"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false for attachToRoot leaves adding the view to the container to the fragment
		// framework.
		View v = inflater.inflate(R.layout.fragment_calibration, container, false);
		Button buttonGameType = (Button)v.findViewById(R.id.buttonGameType);
		buttonGameType.setOnClickListener(this);
		Button buttonStickLength = (Button) v.findViewById(R.id.buttonStickLength);
		buttonStickLength.setOnClickListener(this);
		Button buttonStickFlex = (Button) v.findViewById(R.id.buttonStickFlex);
		buttonStickFlex.setOnClickListener(this);
		Button buttonStickBrand = (Button) v.findViewById(R.id.buttonStickBrand);
		buttonStickBrand.setOnClickListener(this);		
		Button buttonStickModel = (Button)v.findViewById(R.id.buttonStickModel);
		buttonStickModel.setOnClickListener(this);		
		// The switch gets a click listener rather than a checked-change listener, so setChecked
		// calls in updateInterface do not fire onClick and cause a save loop; only a user tap
		// stores the new state.
		Switch switchAutomaticThreshold = (Switch)v.findViewById(R.id.switchAutomaticThreshold);
		switchAutomaticThreshold.setOnClickListener(this);		
		Button buttonImpactThreshold = (Button)v.findViewById(R.id.buttonImpactThreshold);
		buttonImpactThreshold.setOnClickListener(this);		
		Button buttonShotThreshold = (Button)v.findViewById(R.id.buttonShotThreshold);
		buttonShotThreshold.setOnClickListener(this);		

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Loaded here so the labels exist before onResume runs updateInterface, which indexes this
		// array.
		gameTypeItems = getResources().getStringArray(R.array.game_types);		
	}

    @Override
	public void onResume() {
		super.onResume();
        //refresh the user data from the server and then update the gui
        ParseUser user = ParseUser.getCurrentUser();
    	// The callback ignores the fetch error and simply redraws from whatever the current user
    	// now holds. Any exception during that redraw, for example when the view is no longer
    	// present, is dropped.
    	user.fetchInBackground(new GetCallback<ParseUser>() {
			public void done(ParseUser user, ParseException e) {
				 try {
					updateInterface();	
				} catch (Exception ex) { }
			}
		});
		// Draws the locally cached values right away so the screen is filled while the fetch is
		// still running.
		updateInterface();	
	}

	/**
	 * Reads every calibration field from the current user and pushes it into the views. It needs
	 * getView() to return the inflated layout and gameTypeItems to be loaded. It only reads from
	 * the user and never saves, so it is safe to call after every edit.
	 */
	private void updateInterface() {
		ParseUser user = ParseUser.getCurrentUser();
		// The getInt reads give 0 for fields that have never been set, so an untouched account
		// shows game type 0, a blank length and flex 0.
		int gameType = user.getInt("calibrationGameType");
		int stickLength = user.getInt("calibrationStickLength");
		int stickFlex = user.getInt("calibrationStickFlex");
		String stickBrand = user.getString("calibrationStickBrand");
		String stickModel = user.getString("calibrationStickModel");
		// Defaults to automatic mode. get() is checked for null first because getBoolean alone
		// would make a missing field look like false and switch the user to manual mode.
		Boolean automaticThreshold = true;
		if (user.get("calibrationAutomaticThreshold") != null)
			automaticThreshold = user.getBoolean("calibrationAutomaticThreshold");
		int impactThreshold = user.getInt("calibrationImpactThreshold");
		int shotThreshold = user.getInt("calibrationShotThreshold");
		
		// Brand and model may be missing on the user; an empty string keeps the text views blank.
		if (stickBrand == null)
			stickBrand = "";
		
		if (stickModel == null)
			stickModel = "";
		
		TextView textViewGameType = (TextView)getView().findViewById(R.id.textViewGameType);
		// The stored game type is the position chosen in the game type dialog, so it maps straight
		// back to its label.
		textViewGameType.setText(gameTypeItems[gameType]);
		TextView textViewStickLength = (TextView)getView().findViewById(R.id.textViewStickLength);
		// Turns the stored centimetre value into a position in stickLengthItems. For example, 150
		// becomes 18, which is "59\" (150cm)". A value with no case, including 0, stays at 0 and
		// shows the blank entry.
		int index = 0;
		switch (stickLength) 
		{
		case 107:
			index = 1;
			break;
		case 109:
			index = 2;
			break;
		case 112:
			index = 3;
			break;
		case 114:
			index = 4;
			break;
		case 117:
			index = 5;
			break;
		case 119:
			index = 6;
			break;
		case 122:
			index = 7;
			break;
		case 125:
			index = 8;
			break;
		case 127:
			index = 9;
			break;
		case 130:
			index = 10;
			break;
		case 132:
			index = 11;
			break;
		case 135:
			index = 12;
			break;
		case 137:
			index = 13;
			break;
		case 140:
			index = 14;
			break;
		case 142:
			index = 15;
			break;
		case 145:
			index = 16;
			break;
		case 147:
			index = 17;
			break;
		case 150:
			index = 18;
			break;
		case 152:
			index = 19;
			break;
		case 155:
			index = 20;
			break;
		case 158:
			index = 21;
			break;
		case 160:
			index = 22;
			break;
		case 163:
			index = 23;
			break;
		case 165:
			index = 24;
			break;
		case 168:
			index = 25;
			break;
		case 170:
			index = 26;
			break;
		case 173:
			index = 27;
			break;
		case 175:
			index = 28;
			break;
		case 178:
			index = 29;
			break;
		case 180:
			index = 30;
			break;
		case 183:
			index = 31;
			break;
		case 185:
			index = 32;
			break;
		case 188:
			index = 33;
			break;
		case 190:
			index = 34;
			break;
		case 193:
			index = 35;
			break;
		case 196:
			index = 36;
			break;
		case 198:
			index = 37;
			break;
		}
		textViewStickLength.setText(stickLengthItems[index]);
		TextView textViewStickFlex = (TextView)getView().findViewById(R.id.textViewStickFlex);
		// Flex is shown as a plain number, so an unset flex reads "0".
		textViewStickFlex.setText(""+stickFlex);
		TextView textViewStickBrand = (TextView)getView().findViewById(R.id.textViewStickBrand);
		textViewStickBrand.setText(stickBrand);
		TextView textViewStickModel = (TextView)getView().findViewById(R.id.textViewStickModel);
		textViewStickModel.setText(stickModel);
		Switch switchAutomaticThreshold = (Switch)getView().findViewById(R.id.switchAutomaticThreshold);
		switchAutomaticThreshold.setChecked(automaticThreshold);
		
		Button buttonImpactThreshold = (Button)getView().findViewById(R.id.buttonImpactThreshold);
		// The manual threshold buttons work only while automatic mode is off; the same rule
		// applies to the shot button below.
		buttonImpactThreshold.setEnabled(!automaticThreshold);
		
		Button buttonShotThreshold = (Button)getView().findViewById(R.id.buttonShotThreshold);
		buttonShotThreshold.setEnabled(!automaticThreshold);

		// In automatic mode the shown thresholds come from this playerCategory table, and the
		// stored impact and shot values are left untouched. For example, category 5 shows 150 and
		// 500, while a missing category (0) falls to the default and shows 30 and 100.
		if (automaticThreshold)
		{
			int playerCategory = ParseUser.getCurrentUser().getInt("playerCategory");
			switch (playerCategory) {
			case 1:
				impactThreshold = 30;
				shotThreshold = 50;				
				break;
			case 2:
				impactThreshold = 50;
				shotThreshold = 100;				
				break;
			case 3:
				impactThreshold = 50;
				shotThreshold = 150;				
				break;
			case 4:
				impactThreshold = 100;
				shotThreshold = 200;				
				break;
			case 5:
				impactThreshold = 150;
				shotThreshold = 500;				
				break;
			case 6:
				impactThreshold = 100;
				shotThreshold = 250;				
				break;
			case 7:
				impactThreshold = 50;
				shotThreshold = 100;				
				break;
			case 8:
				impactThreshold = 50;
				shotThreshold = 100;				
				break;
			default:
				impactThreshold = 30;
				shotThreshold = 100;				
				break;
			}
		}		
		
		TextView textViewImpactThreshold = (TextView) getView().findViewById(R.id.textViewImpactThreshold);
		TextView textViewShotThreshold = (TextView) getView().findViewById(R.id.textViewShotThreshold);
		// Manual mode uses white labels and light gray values. Automatic mode greys out labels and
		// values in dark gray to match the disabled buttons.
		if (!automaticThreshold)
		{
			TextView impactThresholdLabel = (TextView) getView().findViewById(R.id.TextView20);
			impactThresholdLabel.setTextColor(Color.WHITE);
			textViewImpactThreshold.setTextColor(Color.LTGRAY);

			TextView shotThresholdLabel = (TextView) getView().findViewById(R.id.TextView22);
			shotThresholdLabel.setTextColor(Color.WHITE);
			textViewShotThreshold.setTextColor(Color.LTGRAY);
		}
		else
		{
			TextView impactThresholdLabel = (TextView) getView().findViewById(R.id.TextView20);
			impactThresholdLabel.setTextColor(Color.DKGRAY);
			textViewImpactThreshold.setTextColor(Color.DKGRAY);

			TextView shotThresholdLabel = (TextView) getView().findViewById(R.id.TextView22);
			shotThresholdLabel.setTextColor(Color.DKGRAY);
			textViewShotThreshold.setTextColor(Color.DKGRAY);
		}
		
		// These show either the stored manual values or the table values picked above, depending
		// on the mode.
		textViewImpactThreshold.setText(Integer.toString(impactThreshold));
		textViewShotThreshold.setText(Integer.toString(shotThreshold));
	}

	@Override
	public void onClick(View v) {
		// Each case opens an editor for one field or, for the switch, saves at once. Every save
		// path follows the same steps: put, saveEventually, updateInterface.
		switch(v.getId()) {
		case R.id.buttonGameType: {
			int gameType = ParseUser.getCurrentUser().getInt("calibrationGameType");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.game_type);
			// The current game type is preselected. Tapping an item saves it at once with no
			// confirm button, and the item position itself is what gets stored.
			builder.setSingleChoiceItems(gameTypeItems, gameType, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					int gameType = item;
					ParseUser user = ParseUser.getCurrentUser();
					user.put("calibrationGameType", gameType);
					// saveEventually queues the write for the server, while updateInterface reads
					// the local user, which already holds the put value, so the display updates
					// even when offline.
					user.saveEventually();
					updateInterface();
					dialog.dismiss();
				}
			});
		
			AlertDialog alert = builder.create();
			// Only a cancel button is added, because picking an item both saves and closes the
			// dialog.
			alert.setButton(alert.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			alert.show();
			break;
		}
		case R.id.buttonStickLength: {
			int stickLength = ParseUser.getCurrentUser().getInt("calibrationStickLength");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.length);

			// Same centimetre-to-position mapping as in updateInterface, used here to preselect
			// the current length. For example, 107 preselects 1, and an unknown value preselects
			// the blank entry.
			int selectedItem = 0;
			switch (stickLength) 
			{
			case 107:
				selectedItem = 1;
				break;
			case 109:
				selectedItem = 2;
				break;
			case 112:
				selectedItem = 3;
				break;
			case 114:
				selectedItem = 4;
				break;
			case 117:
				selectedItem = 5;
				break;
			case 119:
				selectedItem = 6;
				break;
			case 122:
				selectedItem = 7;
				break;
			case 125:
				selectedItem = 8;
				break;
			case 127:
				selectedItem = 9;
				break;
			case 130:
				selectedItem = 10;
				break;
			case 132:
				selectedItem = 11;
				break;
			case 135:
				selectedItem = 12;
				break;
			case 137:
				selectedItem = 13;
				break;
			case 140:
				selectedItem = 14;
				break;
			case 142:
				selectedItem = 15;
				break;
			case 145:
				selectedItem = 16;
				break;
			case 147:
				selectedItem = 17;
				break;
			case 150:
				selectedItem = 18;
				break;
			case 152:
				selectedItem = 19;
				break;
			case 155:
				selectedItem = 20;
				break;
			case 158:
				selectedItem = 21;
				break;
			case 160:
				selectedItem = 22;
				break;
			case 163:
				selectedItem = 23;
				break;
			case 165:
				selectedItem = 24;
				break;
			case 168:
				selectedItem = 25;
				break;
			case 170:
				selectedItem = 26;
				break;
			case 173:
				selectedItem = 27;
				break;
			case 175:
				selectedItem = 28;
				break;
			case 178:
				selectedItem = 29;
				break;
			case 180:
				selectedItem = 30;
				break;
			case 183:
				selectedItem = 31;
				break;
			case 185:
				selectedItem = 32;
				break;
			case 188:
				selectedItem = 33;
				break;
			case 190:
				selectedItem = 34;
				break;
			case 193:
				selectedItem = 35;
				break;
			case 196:
				selectedItem = 36;
				break;
			case 198:
				selectedItem = 37;
				break;
			}
			
			
			// Picking an item saves immediately, as in the game type dialog.
			builder.setSingleChoiceItems(stickLengthItems, selectedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Inverse of the mapping above: position 18 stores 150, position 37 stores
					// 198, and position 0 (the blank entry) stores 0.
					int stickLength = 0; //in cm, 0 for "Not set"
					switch (item) 
					{
					case 1:
						stickLength = 107;
						break;
					case 2:
						stickLength = 109;
						break;
					case 3:
						stickLength = 112;
						break;
					case 4:
						stickLength = 114;
						break;
					case 5:
						stickLength = 117;
						break;
					case 6:
						stickLength = 119;
						break;
					case 7:
						stickLength = 122;
						break;
					case 8:
						stickLength = 125;
						break;
					case 9:
						stickLength = 127;
						break;
					case 10:
						stickLength = 130;
						break;
					case 11:
						stickLength = 132;
						break;
					case 12:
						stickLength = 135;
						break;
					case 13:
						stickLength = 137;
						break;
					case 14:
						stickLength = 140;
						break;
					case 15:
						stickLength = 142;
						break;
					case 16:
						stickLength = 145;
						break;
					case 17:
						stickLength = 147;
						break;
					case 18:
						stickLength = 150;
						break;
					case 19:
						stickLength = 152;
						break;
					case 20:
						stickLength = 155;
						break;
					case 21:
						stickLength = 158;
						break;
					case 22:
						stickLength = 160;
						break;
					case 23:
						stickLength = 163;
						break;
					case 24:
						stickLength = 165;
						break;
					case 25:
						stickLength = 168;
						break;
					case 26:
						stickLength = 170;
						break;
					case 27:
						stickLength = 173;
						break;
					case 28:
						stickLength = 175;
						break;
					case 29:
						stickLength = 178;
						break;
					case 30:
						stickLength = 180;
						break;
					case 31:
						stickLength = 183;
						break;
					case 32:
						stickLength = 185;
						break;
					case 33:
						stickLength = 188;
						break;
					case 34:
						stickLength = 190;
						break;
					case 35:
						stickLength = 193;
						break;
					case 36:
						stickLength = 196;
						break;
					case 37:
						stickLength = 198;
						break;
					default:
						stickLength = 0; 
						break;
					}				
					ParseUser user = ParseUser.getCurrentUser();
					user.put("calibrationStickLength", stickLength);
					user.saveEventually();
					updateInterface();
					dialog.dismiss();
				}
			});
		
			AlertDialog alert = builder.create();
			alert.setButton(alert.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			alert.show();
			break;
		}
		case R.id.buttonStickFlex: {
			
			int stickFlex = ParseUser.getCurrentUser().getInt("calibrationStickFlex");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.flex);

			// The digits-only field is prefilled with the stored flex, which is 0 when unset.
			final EditText input = new EditText(getActivity()); 
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setText(Integer.toString(stickFlex));
			builder.setView(input);
		
			AlertDialog alert = builder.create();

			// Only the positive button saves. Cancel, or dismissing the dialog any other way,
			// leaves the stored flex unchanged.
			alert.setButton(alert.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
					// An empty field, or digits too long to fit an int, fails to parse and stores
					// 0.
					int stickFlex = 0;
					try	{
						stickFlex = Integer.parseInt(input.getText().toString());
					} catch(NumberFormatException nfe) {
					   System.out.println("Could not parse " + nfe);
					}
					
					ParseUser user = ParseUser.getCurrentUser();
					user.put("calibrationStickFlex", stickFlex);
					user.saveEventually();
					updateInterface();
			    	dialog.dismiss();
			    }
			});
			alert.setButton(alert.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
			alert.show();

			//focus and open the keyboard
			input.requestFocus();
			// The keyboard request is deferred 200 ms so it runs after the dialog has been shown
			// and the field has taken focus.
			input.postDelayed(new Runnable() {
				@Override
				public void run() { //auto-open the keyboard
					InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(input, 0);
				}
			}, 200);
			break;
		}
		case R.id.buttonStickBrand: {
			
			String stickBrand = ParseUser.getCurrentUser().getString("calibrationStickBrand");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.brand);
		
			// Free text with no input type limit. The field starts with the stored brand, or empty
			// when none has been set.
			final EditText input = new EditText(getActivity()); 
			input.setText(stickBrand);
			builder.setView(input);
		
			AlertDialog alert = builder.create();

			alert.setButton(alert.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// The text is stored as typed, including an empty string, which
			    	// updateInterface shows as blank.
			    	String stickBrand = input.getText().toString();
					ParseUser user = ParseUser.getCurrentUser();
					user.put("calibrationStickBrand", stickBrand);
					user.saveEventually();
					updateInterface();
			    	dialog.dismiss();
			    }
			});
			alert.setButton(alert.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
			
			alert.show();

			//focus and open the keyboard
			input.requestFocus();
			input.postDelayed(new Runnable() {
				@Override
				public void run() { //auto-open the keyboard
					InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(input, 0);
				}
			}, 200);
			break;
		}
		case R.id.buttonStickModel: {
			
			String stickModel = ParseUser.getCurrentUser().getString("calibrationStickModel");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.model);
		
			// Works the same way as the brand editor, but for the model field.
			final EditText input = new EditText(getActivity()); 
			input.setText(stickModel);
			builder.setView(input);
		
			AlertDialog alert = builder.create();

			alert.setButton(alert.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// Stored exactly as entered; clearing the field stores an empty model.
			    	String stickModel = input.getText().toString();
					ParseUser user = ParseUser.getCurrentUser();
					user.put("calibrationStickModel", stickModel);
					user.saveEventually();
					updateInterface();
			    	dialog.dismiss();
			    }
			});
			alert.setButton(alert.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
			
			alert.show();

			//focus and open the keyboard
			input.requestFocus();
			input.postDelayed(new Runnable() {
				@Override
				public void run() { //auto-open the keyboard
					InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(input, 0);
				}
			}, 200);
			break;
		}
		case R.id.switchAutomaticThreshold: {
			// By the time the click arrives the switch has already toggled, so isChecked gives the
			// new state to store. The redraw then enables or disables the threshold buttons and
			// swaps in the table or stored values.
			Boolean automaticThreshold = ((Switch)getView().findViewById(R.id.switchAutomaticThreshold)).isChecked();
			ParseUser user = ParseUser.getCurrentUser();
			user.put("calibrationAutomaticThreshold", automaticThreshold);
			user.saveEventually();
			updateInterface();

			break;
		}
		case R.id.buttonImpactThreshold: {
			
			// The field starts from the stored manual value, not the table value. This button is
			// enabled only in manual mode, so the stored value is the one on screen.
			int impactThreshold = ParseUser.getCurrentUser().getInt("calibrationImpactThreshold");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.impact_threshold);

			final EditText input = new EditText(getActivity()); 
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setText(Integer.toString(impactThreshold));
			builder.setView(input);
		
			AlertDialog alert = builder.create();

			alert.setButton(alert.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// As with flex, an empty or unparseable entry stores 0 as the impact
			    	// threshold.
			    	int impactThreshold = 0;
			    	try	{
						impactThreshold = Integer.parseInt(input.getText().toString());
					} catch(NumberFormatException nfe) {
					   System.out.println("Could not parse " + nfe);
					}
					ParseUser user = ParseUser.getCurrentUser();
					user.put("calibrationImpactThreshold", impactThreshold);
					user.saveEventually();
					updateInterface();
			    	dialog.dismiss();
			    }
			});
			alert.setButton(alert.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
			alert.show();

			//focus and open the keyboard
			input.requestFocus();
			input.postDelayed(new Runnable() {
				@Override
				public void run() { //auto-open the keyboard
					InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(input, 0);
				}
			}, 200);
			break;
		}
		case R.id.buttonShotThreshold: {
			
			// Mirrors the impact threshold editor, but reads and writes calibrationShotThreshold.
			int shotThreshold = ParseUser.getCurrentUser().getInt("calibrationShotThreshold");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.shot_threshold);

			final EditText input = new EditText(getActivity()); 
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setText(Integer.toString(shotThreshold));
			builder.setView(input);
		
			AlertDialog alert = builder.create();

			alert.setButton(alert.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// An empty field, or digits too long to fit an int, saves a shot threshold of
			    	// 0.
			    	int shotThreshold = 0;
					try	{
						shotThreshold = Integer.parseInt(input.getText().toString());
					} catch(NumberFormatException nfe) {
					   System.out.println("Could not parse " + nfe);
					}					
					ParseUser user = ParseUser.getCurrentUser();
					user.put("calibrationShotThreshold", shotThreshold);
					user.saveEventually();
					updateInterface();
			    	dialog.dismiss();
			    }
			});
			alert.setButton(alert.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
			alert.show();

			//focus and open the keyboard
			input.requestFocus();
			input.postDelayed(new Runnable() {
				@Override
				public void run() { //auto-open the keyboard
					InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(input, 0);
				}
			}, 200);
			break;
		}
		// Clicks from views not wired in onCreateView are ignored.
		default: break;
		}
	}
}
