/*
 * Holds the current UI language and a table from text keys to strings in that language. The
 * constructor picks the language index from the short name saved in shared preferences.
 * loadLanguage reads lang.txt to find which supported languages have both a display name and a
 * text file, may change the index, and then fills the table from the chosen language's file.
 * GetResString reads from that table, so loadLanguage must run first, and it returns an empty
 * string for any key it does not find.
 */
package tw.com.selsalix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CultureInfo {
	public final static int LANG_EN_US		= 0;
	public final static int LANG_ZH_TW		= 1;
	public final static int LANG_ZH_CN		= 2;
	
	/**
	 * The two arrays are parallel, and each language constant equals its own index, so a constant
	 * can index the short-name array directly.
	 */
	public final static int[] SUPPORT_LANGUAGE = { LANG_EN_US, LANG_ZH_TW, LANG_ZH_CN };
	public final static String[] SUPPORT_LANGUAGE_SHORT_NAME = { "en-US", "zh-TW", "zh-CN" };
	
	public Hashtable<String, String> htLanguage = null;
	/**
	 * Index into the support arrays: 0 (en-US) unless a saved or loaded choice changes it.
	 */
	public int iLanguage = 0 ;
	/**
	 * Parallel lists of the available language ids and display names. Until loadLanguageInfo finds
	 * any languages, they hold one entry: id 0 with the name English.
	 */
	public int []   saLanguageNum  = new int[1]; 
	public String[] saLanguageName = {"English"};
	private Context mContext;
	
	public CultureInfo(Context context){
        mContext = context;
        SharedPreferences pref = mContext.getSharedPreferences(Globals.PREF_NAME, Context.MODE_PRIVATE);
        String strDescription = pref.getString(Globals.LANGUAGE,null);
        if(strDescription!=null){
			for(int i=0; i<SUPPORT_LANGUAGE.length; i++){
				// The match ignores case, so a saved 'zh-tw' selects zh-TW. A missing or unmatched
				// value leaves en-US.
				if ( SUPPORT_LANGUAGE_SHORT_NAME[i].toUpperCase().equals(strDescription.toUpperCase()) ) {
					iLanguage = SUPPORT_LANGUAGE[i];
					break;
				}
			}
        }
	}
	
	public String getShortName(){
		return SUPPORT_LANGUAGE_SHORT_NAME[ iLanguage ] ;
	}
	
	public int[] getListNum()
	{
		return saLanguageNum ; 
	}
	
	public String[] getListName()
	{
		return saLanguageName ;
	}
	
	public void setLanguage(int iLang)
	{
		// The index is set to the position of iLang in SUPPORT_LANGUAGE, which equals iLang
		// itself, and the texts are then reloaded. An id that is not in the list changes nothing.
		for(int i=0; i<SUPPORT_LANGUAGE.length; i++){
    		if((iLang == SUPPORT_LANGUAGE[i])){
    			iLanguage = i;
    			loadLanguage();
    		}
    	}
	}
	
	public int getLanguage()
	{
		return iLanguage ;
	}
	
	public void loadDefaultLanguage()
	{
		if ( htLanguage == null ) htLanguage = new Hashtable<String, String>() ; 
		else htLanguage.clear() ;
	}
	
	public boolean fileExist( String sPath )
	{
		// Existence is tested by opening the path as a class-path resource and closing it again. A
		// failure while closing is only printed, and the file still counts as existing.
		InputStream inStream = getClass().getResourceAsStream(sPath);
		boolean bExist = false ;
		
		if (inStream != null){
			bExist = true ;
			try { inStream.close(); }
			catch (Exception ex){ System.out.println( ex.getMessage() ); }
		}
		inStream = null ; 
		
		return bExist ; 
	}
	
	/**
	 * Copies every key of the file at sPath into the table, replacing any duplicate keys, and
	 * returns true only when the loaded properties are non-empty. The table must already exist;
	 * loadLanguage creates it before calling this.
	 */
	public boolean setLanguage( String sPath, String sEncoding )
	{		
		boolean iResult ;
		Properties prop = new Properties();
		String Key, Value ;
		
		iResult = false ;
		prop.clear() ;
		prop.load( sPath, sEncoding ) ;
		
		if ( prop.isEmpty() == false ) {
			
			Enumeration<String> e = prop.keys() ;
			
			while( e.hasMoreElements() ) {
				Key = e.nextElement();
				Value = prop.getProperty(Key) ;
				htLanguage.put( Key, Value ) ;
			}
			
			iResult = true ;
		}
		
		return iResult ;
	}
	
	private void loadLanguageInfo()
	{
		// lang.txt maps short names to display names. If the resource copy has entries, each
		// language's text file is also looked for under the resource path; otherwise both lang.txt
		// and the text files come from the language path.
		boolean isCustomized = false;
		boolean isFileExist ;
		int     iSupportLanguage ;
		String Value ;
		String sEncoding = "UTF-8";
		Properties propLang = new Properties();
		propLang.load(Globals.PATH_RESOURCE + "lang.txt", sEncoding);
		if (propLang.isEmpty()){
			propLang.load(Globals.PATH_LANGUAGE + "lang.txt", sEncoding);
		}else{
			isCustomized = true;
		}
		
		if ( propLang.isEmpty() == false ) {
			Vector<Integer> vNum = new Vector<Integer>() ;
			Vector<String> vName = new Vector<String>() ;
			int i ;
			
			// find out which language is available now.
			for(i=0; i<SUPPORT_LANGUAGE.length; i++){
				iSupportLanguage = SUPPORT_LANGUAGE[i] ;
				if (iLanguage < SUPPORT_LANGUAGE_SHORT_NAME.length) {
					Value = propLang.getProperty(SUPPORT_LANGUAGE_SHORT_NAME[ iSupportLanguage ]) ;
					if (isCustomized){
						isFileExist = fileExist( Globals.PATH_RESOURCE + SUPPORT_LANGUAGE_SHORT_NAME[ iSupportLanguage ] + ".txt" ) ;
					}else{
						isFileExist = fileExist( Globals.PATH_LANGUAGE + SUPPORT_LANGUAGE_SHORT_NAME[ iSupportLanguage ] + ".txt" ) ;
					}
					
					// A language is offered only when lang.txt names it and its text file exists.
					if ( ( Value != null ) && ( isFileExist == true ) ) {
						System.out.println( "Support Language" + iSupportLanguage + "-" + Value ) ;
						vNum.addElement( new Integer( iSupportLanguage ) ) ;
						vName.addElement( Value ) ; 
					}
				}
			}
			
			int len = vNum.size() ;
			if ( len > 0 ) {
				saLanguageNum = new int[len] ;
				saLanguageName = new String[len] ;
				
				for(i=0; i<len; i++){
					saLanguageNum[i] = vNum.elementAt(i).intValue();
					saLanguageName[i] = vName.elementAt(i) ; 
				}
				
				// With one available language, that language is forced. With several, a current
				// choice that is not among them falls back to en-US; for example, a saved zh-CN
				// with only en-US and zh-TW available gives en-US.
				if ( vNum.size() == 1 ) {
					iLanguage = vNum.firstElement().intValue();
				}
				else if ( vNum.contains( new Integer( iLanguage ) ) == false ) {
					iLanguage = CultureInfo.LANG_EN_US ;
				}
			}
			else {
				// When no language is available, en-US is used.
				iLanguage = CultureInfo.LANG_EN_US ;
			}
		}
	} 
	
	/**
	 * Load the language content 
	 */
	public void loadLanguage()
	{
		// The table is created or cleared before loadLanguageInfo runs, because that call may
		// change the index that picks the file read below.
		if ( htLanguage == null ) htLanguage = new Hashtable<String, String>() ; 
		else htLanguage.clear() ;
		loadLanguageInfo() ; 
		
		String sEncoding = "UTF-8" ;
		loadDefaultLanguage() ;
		
		// Example: index 1 reads /res/zh-TW.txt. If that load yields nothing, /lang/zh-TW.txt is
		// read instead.
		if ( setLanguage( Globals.PATH_RESOURCE
                        + SUPPORT_LANGUAGE_SHORT_NAME[iLanguage]
                        + ".txt", sEncoding) == false ) {
			setLanguage(Globals.PATH_LANGUAGE + SUPPORT_LANGUAGE_SHORT_NAME[iLanguage] + ".txt", sEncoding );
		}
	}
	
	public void Destroy()
	{
		htLanguage.clear() ; 
	}
	
	/**
	 * Get the language content 
	 */
	public String GetResString( String _sKey )
	{	
		String Result = htLanguage.get( _sKey ) ;
		// A missing key gives an empty string instead of null, so the result can be set straight
		// onto a view.
		if ( Result == null ) Result = "" ; 
		return Result ; 
	}
}
