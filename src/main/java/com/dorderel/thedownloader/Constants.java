package com.dorderel.thedownloader;

public class Constants {
	
	//Init
	
	
    /* Action types */
    public final static int ACTION_START_DOWNLOAD = 0;
    /**
     * Values are distinct only within their own group. ACTION_* 0 to 3 overlap RESUME_*, DELETE_*,
     * CANCEL_ALL_DOWNLOADS and STREAM_DOWNLOAD, so never test codes from different groups in one
     * switch.
     */
    public final static int ACTION_STOP_DOWNLOAD = 1;
    public final static int ACTION_STOP_ALL_DOWNLOADS = 2;
    public final static int ACTION_START_ALL_DOWNLOADS = 3;

    /* Constants */
	public final static String PARAM_DESCARGA="com.dorderel.thedownloader.descarga";
	public final static String PARAM_DESCARGAS="com.dorderel.thedownloader.descargas";
	
	public final static String PARAM_SHOW_DIALOG="com.dorderel.thedownloader.show_dialog";
	public final static String PARAM_AUTOSTART="com.dorderel.thedownloader.autostart";
	
	public final static String PARAM_URL="com.dorderel.thedownloader.url";
	public final static String PARAM_USER_AGENT = "com.dorderel.thedownloader.useragent";
	public final static String PARAM_USERNAME = "com.dorderel.thedownloader.username";
	public final static String PARAM_PASSWORD = "com.dorderel.thedownloader.password";
	public final static String PARAM_PORT = "com.dorderel.thedownloader.port";
	public final static String PARAM_COOKIE = "com.dorderel.thedownloader.cookie";

	
	/*
	 * Calculate speed every 5 seconds.
	 */
	public final static int MAX_TIME_AVG_SPEED=5000;
	
	/* States */
	/** Descarga parada por el usuario. */
	public final static int STATE_CANCELLED=1;
	/** Descarga completada. */
	public final static int STATE_COMPLETE=2;
	/** Se ha producido un error durante la descarga. */
	public final static int STATE_DOWNLOAD_ERROR=3;
	/** Se est creando el archivo. */
	public final static int STATE_CREATING_FILE=5;
	/** Descarga sin empezar. */
	public final static int STATE_IDLE=1001;
	/** Connectando al servidor. */
	public final static int STATE_CONNECTING=1002;
	/** Descarga en progreso. */
	public final static int STATE_DOWNLOADING=1003;
	/** Descarga parada por un error. */
	public final static int STATE_STOPPED=1004;
	/** Se ha producido un error al inicializar la descarga. */
	public final static int STATE_ERROR=1005;
	
	/* Threaded Downloads */
    public final static int	RESUME_ALL_DOWNLOADS = 0;
    public final static int RESUME_SINGLE_DOWNLOAD = 1;
	
	/* Downloader */
    public final static int DELETE_UNFINISHED_DOWNLOAD = 2;
    public final static int DELETE_FINISHED_DOWNLOAD_KEEP_FILE = 4;
    public final static int DELETE_FINISHED_DOWNLOAD_AND_FILE = 5;
    public final static int CANCEL_ALL_DOWNLOADS = 6;
    
    /* Autoadd services */
    public final static int ADD_SINGLE_DOWNLOAD = 7;
    public final static int ADD_BATCH_DOWNLOAD = 8;
    
    /* IntentService Connector */
	public static final String ACTION = "com.dorderel.sy.premium.action";
	
	/* Autoadd services */ 
	public static final int NO_ADD = -9999;
	
	public static final String PARAM_TARGET = "com.dorderel.thedownloader.destino";
	
	public final static int STREAM_DOWNLOAD = 3;
	
	public static final String PARAM_ID = "com.dorderel.thedownloader.id";
	public static final String PARAM_ORIGIN = "com.dorderel.thedownloader.origin";
	public static final String PARAM_CONTENT_LENGTH = "com.dorderel.thedownloader.contentlength";
	public static final String PARAM_PARAMS = "com.dorderel.thedownloader.params";
	//END

	/* Menu ID */
	public final static int MENU_ADD_ALL = 1;
    public final static int MENU_DOWNLOAD = 2;

}
