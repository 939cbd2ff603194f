package net.welnetra.arimaa.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import net.welnetra.arimaa.R;

/*
 * Activity for loading a saved game
 */
public class LoadGameActivity
	extends ListActivity
	implements AdapterView.OnItemLongClickListener
{
	// DATA:
	public final Handler uiHandler; // handler for posting to ui thread
	
	/*
	 * Data for saved games
	 */
	private String[] files;
	/**
	 * True when there are no saved files; files then holds one placeholder row, which cannot be
	 * clicked.
	 */
	private boolean isEmpty;
	
	private static final int LONG_CLICK_DIALOG = 0;
	private static final int RENAME_DIALOG = 1;
	private static final int DELETE_DIALOG = 2;
	
	private String dialogFileName = "";
	
	/*
	 * Static methods
	 */
	
	/*
	 * Save game
	 * 
	 * @param name filename to save game as
	 * @param data data to save in game
	 * @return null iff no error, otherwise message for error
	 */
	public static synchronized String saveGame(String name, String data) {
		// Writing is only tried when the state is MEDIA_MOUNTED; read-only and other states each
		// return their own message.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// Can't write android root filesystem
				return "Error: Could not save game - external storage is read-only";
			} else {
				// mounted in any way?
				return "Error: Could not save game - external storage not mounted";
			}
		}
		
		try {
			File root = Environment.getExternalStorageDirectory();
			
			if (root == null || !root.exists()) {
				return "Error: Could not save game - external storage dir not mounted?";
			}
			
			// All saved games are under this one folder in the external storage root; every other
			// method here uses the same name.
			File savedGamesDir = new File(root,"ArimaaSavedGames");
			
			if (!savedGamesDir.exists()) {
				boolean rv = savedGamesDir.mkdirs();
				if (!rv) {
					return "Error: Could not save game - could not create saved games directory";
				}
			}
				
			File file = new File(savedGamesDir,name);
			
			// An existing file with this name is overwritten. isOverwrite lets callers check
			// first.
			// The writer is closed first so its buffered chars are flushed to fos before the
			// stream is closed; both are closed also when the write fails.
			try (FileOutputStream fos = new FileOutputStream(file);
					OutputStreamWriter out = new OutputStreamWriter(fos)) {
				out.write(data);
			}
			
			return null;
		} catch (IOException e) {
			final String err = "Error: Could not save game - " + e.toString();
			// Only IOException is caught; other failures reach the caller.
			return err;
		}
	}
	
	/*
	 * Rename saved game
	 * 
	 * @param filename filename to rename
	 * @param name filename to save as
	 * @return null iff no error, otherwise error message
	 */
	static public synchronized String renameGameFile(String filename, String name) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// Can't write android root filesystem
				return "Error: Could not rename file - external storage is read-only";
			} else {
				// mounted in any way?
				return "Error: Could not rename file - external storage not mounted";
			}
		}		
		
		File root = Environment.getExternalStorageDirectory();
		
		if (root == null || !root.exists()) {
			return "Error: Could not rename file - external storage dir not mounted?";
		}
		
		File savedGamesDir = new File(root,"ArimaaSavedGames");
		
		if (!savedGamesDir.exists()) {
			return "Error: Could not rename file - saved games directory does not exist";
		}
		
		File sourceFile = new File(savedGamesDir,filename);
		File destFile = new File(savedGamesDir,name);
		
		// renameTo returns false when it fails and does not throw, so the result is turned into an
		// error message.
		boolean rv = sourceFile.renameTo(destFile);
		
		if (!rv) {
			return "Error - Could not rename file";
		}
		
		return null;
	}
	
	/*
	 * Delete saved game
	 * 
	 * @param filename filename to delete
	 * @return null iff no error, otherwise error message
	 */
	static public synchronized String deleteGameFile(String filename) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// Can't write android root filesystem
				return "Error: Could not delete file - external storage is read-only";
			} else {
				// mounted in any way?
				return "Error: Could not delete file - external storage not mounted";
			}
		}		
		
		File root = Environment.getExternalStorageDirectory();
		
		if (root == null || !root.exists()) {
			return "Error: Could not delete file - external storage dir not mounted?";
		}
		
		File savedGamesDir = new File(root,"ArimaaSavedGames");
		
		if (!savedGamesDir.exists()) {
			return "Error: Could not delete file - saved games directory does not exist";
		}
		
		File file = new File(savedGamesDir,filename);
		
		// delete also only returns false on failure.
		boolean rv = file.delete();
		
		if (!rv) {
			return "Error - Could not delete file";
		}
		
		return null;
	}
	
	/*
	 * Load game
	 * 
	 * @param name filename to load
	 * @return returns null on error, otherwise file data
	 */
	public static synchronized String loadGame(String name) {
		// There is no mount check here; any failure, such as a missing file, gives null.
		try {
			File root = Environment.getExternalStorageDirectory();
			
			File savedGamesDir = new File(root,"ArimaaSavedGames");
				
			File file = new File(savedGamesDir,name);
			
			Scanner sc = new Scanner(file);
			// The \Z delimiter makes next() return the rest of the input as one token, so the
			// whole file is read in one go.
			sc.useDelimiter("\\Z");
			
			StringBuffer sb = new StringBuffer();
			while (sc.hasNext()) {
				sb.append(sc.next());
			}
			
			final String rv = sb.toString();
			
			sc.close();
			
			return rv;
		} catch (Exception e) {
			return null;
		}
	}
	
	/*
	 * Returns a list of all filenames of saved games
	 * 
	 * @return list of filenames of saved games
	 */
	public static synchronized String[] savedFiles() {
		// listFiles gives null when the folder is missing, and the length read then throws; the
		// catch turns this into an empty array.
		try {
			File root = Environment.getExternalStorageDirectory();
			
			File savedGamesDir = new File(root,"ArimaaSavedGames");
			
			File[] files = savedGamesDir.listFiles();
			
			final String[] rv = new String[files.length];
			for (int i = 0; i < files.length; ++i) {
				rv[i] = files[i].getName();
			}
			
			return rv;
		} catch (Exception e) {
			return new String[0];
		}
	}
	
	/*
	 * Checks whether a filename is in the list of saved games.
	 * 
	 * @param name filename to check
	 * @return true iff filename is in list of saved games
	 */
	public static synchronized boolean isOverwrite(String name) {
		final String[] files = savedFiles();
		for (int i = 0; i < files.length; ++i) {
			if (files[i].equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * If name doesn't exist, returns name. Otherwise, appends an integer,
	 * and modifies the integer until the file isn't in the list of saved
	 * games. That is, <name>_<n> is returned. If the file doesn't exist,
	 * 2 is returned for n.
	 * 
	 * @param name filename to check against list of saved games
	 * @return name or <name>_n
	 */
	public static synchronized String getDefaultName(String name) {
		// check if name exists. if not, return name (i.e., the default)
		final String[] files = savedFiles();
		
		boolean found = false;
		for (int i = 0; i < files.length; ++i) {
			if (files[i].equals(name)) {
				found = true;
				break;
			}
		}
		
		if (!found) { // no conflict, so return the input name
			return name;
		}
		
		ArrayList<Integer> nums = new ArrayList<Integer>();
		// Example: for "game" with "game", "game_2" and "game_3" present, nums is [2,3] and
		// "game_4" is returned. With "game_2" and "game_4" the gap gives "game_3".
		final String fixed = name + "_"; // fixed part of filename
		
		// there is a conflict. build a list of all appropriate integers
		// by checking all files in the saved games directory.
		//
		// nums contains all integers n, n >= 2, from all <name>_<n> files
		// in the saved games directory
		for (int i = 0; i < files.length; ++i) {
			if (files[i].startsWith(fixed)) {
				int val = -1;
				try {
					// Suffixes that are not numbers, and numbers under 2, are skipped.
					val = Integer.parseInt(files[i].substring(fixed.length()));
				} catch (Exception e) {
					// ignore
				}
				
				if (val >= 2) {
					nums.add(val);
				}
			}
		}
		
		Collections.sort(nums);
		
		// When nums is empty or has no 2, _2 is free.
		if (nums.size() > 0 && nums.get(0) == 2) {
			// nums has at least one entry, and smallest value >= 2
			//
			for (int i = 1; i < nums.size(); ++i) {
				// Two equal entries count as a gap, and the name returned is one already taken.
				if (nums.get(i) != nums.get(i-1)+1) {
					return fixed + (nums.get(i-1)+1); // nums.get(i-1)+1 = nums.get(i)-1 is not in filesystem
				}
			}
			
			// nums has at least one non-negative integer, and ordering
			// is contiguous. so an integer above everything in nums
			// won't conflict.
			return fixed + (nums.get(nums.size()-1)+1);	
		} else {
			// no conflict with <name>_<n> for n >= 2
			return fixed + "2";
		}
	}
	
	
	/*
	 * Show Activity
	 */
	public LoadGameActivity() {
		this.uiHandler = new Handler(Looper.getMainLooper());
	}
	
	
	/*
	 * Activity Methods
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is built in recreate so that rename and delete can rebuild it the same way.
		this.recreate();
	}
	
	/*
	 * Refresh (regenerate) data
	 */
	public void recreate() {
		// get file list
		this.files = savedFiles();
		
		// make list
		if (this.files.length == 0) {
			this.isEmpty = true;
			// Example: with no files the list shows one "No saved games" row; isEnabled then
			// blocks clicks on it.
			this.files = new String[] { "No saved games" };
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.loadgameitem,this.files) {
			public boolean isEnabled(int position) {
				if (isEmpty)
					return false;
				else
					return super.isEnabled(position);
			}
		};
		
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.getListView().setOnItemLongClickListener(this);
		this.setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		synchronized(this) {
			super.onListItemClick(l,v,position,id);
			
			if (this.isEmpty) return;
			// position == files.length passes this check and indexes past the end.
			if (position > this.files.length || position < 0) return;
			
			// open file
			final String data = LoadGameActivity.loadGame(this.files[position]);
			
			if (data == null)
				Toast.makeText(this,"Error: could not load file",Toast.LENGTH_LONG).show();
			else {
			    Intent myIntent = new Intent(this,GameActivity.class);
			    
			    // Only the loaded text is passed; both players are null.
			    GameActivity.setIntent(myIntent,null,null,data,null,null);
			    this.startActivity(myIntent);
			    
			    this.finish();
			}
		}
	}
	
	/*
	 * Display dialog when long-clicking file that offers the options of
	 * 1: rename
	 * 2: delete
	 * 
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> av,
			                       View v,
			                       int position,
			                       long id)
	{
		synchronized(this) {
			if (this.isEmpty) return false;
			if (position > this.files.length || position < 0) return false;
		
			this.dialogFileName = this.files[position];
			
			this.showDialog(LONG_CLICK_DIALOG,true);
			
			return true;
		}
	}
	
	/*
	 * Activity Methods
	 */
	
	public void showDialog(int id, boolean overwrite) {
		// removeDialog throws away the cached dialog, so onCreateDialog runs again and shows the
		// current dialogFileName rather than an old one.
		if (overwrite)
			this.removeDialog(id);
		
		this.showDialog(id);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        final LoadGameActivity activity = this;
        
        switch(id) {
        case LONG_CLICK_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(this.dialogFileName);
			builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The next dialog is shown in a later post, after this dialog's click handling
					// and cancel are done.
					activity.uiHandler.post(new Runnable() { public void run() {
						activity.showDialog(LoadGameActivity.RENAME_DIALOG,true);
					}});
					dialog.cancel();
				}
			});
			builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.uiHandler.post(new Runnable() { public void run() {
						activity.showDialog(LoadGameActivity.DELETE_DIALOG,true);
					}});
					dialog.cancel();
				}
			});
			builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
        	break;
        case RENAME_DIALOG:
        	builder = new AlertDialog.Builder(this);
        	final EditText input = new EditText(this);
        	input.setText(this.dialogFileName);
        	builder.setMessage("Rename to...");
        	builder.setView(input);
			builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					final String destName = input.getText().toString();
					
					// A name the same as the old one, or the name of another saved file, is turned
					// away before any rename is tried.
					if (destName.equals(dialogFileName)) {
						Toast.makeText(activity,"Error: Cannot rename file to same name",Toast.LENGTH_LONG).show();
						return;
					}
					
					else if (isOverwrite(destName)) {
						Toast.makeText(activity,"Error: " + "file already exists",Toast.LENGTH_LONG).show();
						return;
					}
					
					String rv = LoadGameActivity.renameGameFile(dialogFileName,destName);
					if (rv != null) {
						Toast.makeText(activity,rv,Toast.LENGTH_LONG).show();
					}
					
					// The list is rebuilt even when the rename failed.
					recreate();
				}
			});
			builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
        	break;
        case DELETE_DIALOG:
        	builder = new AlertDialog.Builder(this);
			builder.setMessage("Delete " + this.dialogFileName + "?");
			builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					String rv = LoadGameActivity.deleteGameFile(dialogFileName);
					if (rv != null) {
					    Toast.makeText(activity,rv,Toast.LENGTH_LONG).show();
					}
					
					recreate();
				}
			});
			builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
       default:
        	break;
        }
        return dialog;
    }
}
