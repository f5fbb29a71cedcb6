/*
 * Runs one game session: loading a scene's map and units, advancing the player, units and
 * projectiles each frame, drawing the map and overlay screens, tracking progress and rank titles,
 * and sending purchase SMS messages. Call startGame first to reset progress and build the script
 * runner, action controller and player. Then call enterStage to load a scene, and call update and
 * render once per frame. update dispatches on the game state held in byte slot 0 of statValue and
 * sets dirtyFlags bits, which render reads and clears. The viewport array is shared by the camera,
 * the visible cell range and the coordinate conversions, which also write their results into it.
 */
package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Game;

public final class GameStage
{
	/**
	 * Engine object that supplies frames, attribute words, texts, tables and state switches, and
	 * performs scene loading, repainting and the return to the menu.
	 */
	protected GameUtil core;
	
	/**
	 * Units that currently overlap viewBounds and have frames, kept in ascending drawOrder by
	 * addEntity. update rebuilds it whenever dirtyFlags bit value 2 is set. Player projectiles
	 * search it in that order.
	 */
	protected Vector sortedEntities;
	
	protected short [] cellBuffer;
	/**
	 * Per-scene map parameters. [0] is the map kind: kinds below 2 cull cells, and kind 5 gets an
	 * extra half-tile shift. [1], [3] and [4] are the bit shifts of the tile, animation-set and
	 * behavior fields in a tileMap cell. [6] to [9] are the projection coefficients, and [10] and
	 * [11] are the tile width and height in pixels.
	 */
	protected byte [] mapParams;
	/**
	 * Collision cell size in pixels, {width, height}. It equals mapParams[10] and [11] on plain
	 * maps, but enterStage scales it for kinds 2 to 4.
	 */
	protected byte [] tileSize;
	/**
	 * After a cell is shifted, [0] masks the tile id, [2] the animation-set number and [3] the
	 * behavior id.
	 */
	protected int [] fieldMasks;
	/**
	 * Read at index 2*tileId-1 by resolveCollision. The low four bits mark blocked quarters of the
	 * tile, and bits 4-9 and 10-15 hold slide offsets biased by 31.
	 */
	protected short [] tileFlags;
	/**
	 * [0][0] selects the cutscene picture lines in core.frames. [1] maps the map's 1-based
	 * animation-set numbers to frame sets: its entry 0 is the player's appearance and entry 3 is
	 * the full-scene picture.
	 */
	protected short [][] tileSetIds;
	/**
	 * Row 0 holds one caption per cutscene picture line, with pages separated by newlines. Rows 1
	 * and 2 go with rewardTable rows 1 and 2 to menu.execute, at scene start and at cutscene end.
	 */
	protected String [][] messages;
	/**
	 * Script rows for menu.execute. Its length plus one sizes each scene's progressFlags array.
	 */
	protected int [][] rewardTable;
	/**
	 * Packed cells indexed [row][column]. Each int carries the tile, animation-set and behavior
	 * fields, extracted with the mapParams shifts and fieldMasks.
	 */
	protected int [][] tileMap;
	/**
	 * [0] and [1] receive the result of every coordinate conversion. [2] to [5] are the first and
	 * past-last visible column and row. [6] and [7] are the camera offset added when drawing. [8]
	 * and [9] are compared as map pixel extents, and [10] and [11] are the map size in cells.
	 */
	protected short [] viewport;
	/**
	 * Bit value 1 asks render to redraw the map; bit value 2 asks update to re-sort units. render
	 * clears the flags only when no overlay is open. The starting value 127 makes the first frame
	 * do both.
	 */
	protected byte dirtyFlags;
	/**
	 * Screen rectangle {left, top, right, bottom} that the camera centres within and that units
	 * must overlap to be drawn.
	 */
	protected short [] viewBounds;
	protected short [] screenBounds;
	/**
	 * While true, update returns at once. A failed scene load sets it and startGame clears it.
	 */
	public boolean idle;
	/**
	 * One byte array per scene, left null until the scene is first entered. cellValue reads and
	 * writes it.
	 */
	protected byte [][] progressFlags;
	/**
	 * One row of five bytes per chapter: [0] status (checkChapter moves 1 to 2), [1] to [3] copied
	 * from the chapter table with [3] the target, and [4] the progress.
	 */
	protected byte [][] chapterStates;
	/**
	 * [0] counts frames. [1] packs four byte slots and [2] packs short slots, both accessed
	 * through statValue. Slot 0 holds the game state and slot 2 the current scene id.
	 */
	protected int [] packedCounters;
	
	/**
	 * update adds a screen here only when the vector is empty, and both update and render use only
	 * element 0.
	 */
	Vector overlays;
	
	protected PlayerState player;
	protected MapView hud;
	protected ScriptRunner menu;
	protected ActionController combat;
	protected TurnScheduler director;
	
	protected Vector entities;
	private Random rng;
	public boolean pendingReset;
	/**
	 * Current scene id, or -1 before any scene. Scenes 3, 4, 5, 49 and 50 play the cutscene
	 * picture lines instead of the map.
	 */
	protected byte mode;
	protected boolean targetBarShown;
	protected byte shopId;
	protected byte panelMode;
	protected long timeStamp;
	protected boolean cutscene;
	protected boolean skipAllowed;
	protected byte [] effectDurations;
	/**
	 * Pending notice code; checkChapter writes 9 only when nothing else is pending.
	 */
	protected byte notice;
	protected byte lastSelected;
	protected byte lastAction;
	/**
	 * Cutscene cursor: dialogLine is the picture line, dialogChar the frame within it, and
	 * dialogPage the caption page. dialogStarted keeps the start script from running twice.
	 */
	private byte dialogLine;
	private short dialogChar;
	private byte dialogPage;
	private boolean dialogStarted;
	protected boolean loaded;
	protected boolean spareFlag;
	protected boolean drawn;
	protected boolean paused;
	protected boolean playOnce;
	/**
	 * Eight rank categories. [c][0] is the current rank from 0 to 5. For category 7, [c][1] equal
	 * to 1 means the rank's stat bonus is applied and must be swapped when the rank changes.
	 */
	protected byte [][] ranks;
	/**
	 * Highest rank seen per category. A title notice appears only when the current rank rises
	 * above it.
	 */
	protected byte [] bestRanks;
	/**
	 * Each text table holds 48 strings, six per category, read at index category*6 + rank.
	 */
	private String [] titleNames;
	private String [] effectTexts;
	private String [] achievementTexts;
	/**
	 * Counters behind refreshRank: dragons feed category 0, bosses 1, guards 2, monsters 4,
	 * potions 5 and hitCount 7.
	 */
	protected short monsterKills;
	protected short dragonKills;
	protected short bossKills;
	protected short guardKills;
	protected short hitCount;
	protected short potionUses;
	protected byte [] selectedPos;
	protected byte [] targetPos;
	protected boolean inTown;
	protected byte pictureScene;
	protected boolean needsRedraw;
	protected boolean active;
	private boolean trialNotified;
	public String[] hints;
	/**
	 * Caption fade value passed to drawText. It rises by one per frame to 19, then falls by two
	 * until the next caption page resets it.
	 */
	private int charCounter;
	private boolean charRunning;
	
	/**
	 * Step vectors in (x, y) for direction indices 0 to 3. tileToScreen scales them, and
	 * TurnScheduler receives the whole table.
	 */
	static byte [][] DIRECTIONS = new byte [][]{{0,1},{1,0},{0,-1},{-1,0}};
	public short stageIndex;
	public short stageLevel;
	
	
	public GameStage(GameUtil cor, int sc_size)
	{
		cellBuffer = null;
		mapParams = null;
		tileSize = new byte[]{16,16};
		fieldMasks = null;
		tileFlags = null;
		tileSetIds = null;
		messages = null;
		rewardTable = null;
		tileMap = null;
		viewport = null;
		// 127 sets every flag bit, so the first frames rebuild the sort and redraw the map.
		dirtyFlags = (byte)127;
		viewBounds = null;
		screenBounds = null;
		idle = true;
		progressFlags = null;
		// 23 chapters of five bytes; startGame fills the rows from the chapter table.
		chapterStates = new byte[23][5];
		packedCounters = new int[3];
		overlays = new Vector();
		player = null;
		hud = null;
		menu = null;
		combat = null;
		director = null;
		
		entities = null;
		rng = new Random();
		pendingReset = false;
		mode = -1;
		targetBarShown = false;
		shopId = 0;
		panelMode = 0;
		timeStamp = 0L;
		cutscene = false;
		skipAllowed = false;
		effectDurations = new byte[]{30,15,20};
		notice = 0;
		lastSelected = -1;
		lastAction = -1;
		dialogLine = 0;
		dialogChar = 0;
		dialogPage = 0;
		dialogStarted = false;
		loaded = false;
		spareFlag = false;
		drawn = false;
		paused = false;
		playOnce = false;
		ranks = null;
		bestRanks = null;
		titleNames = new String[]{"\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u9f99\u7684\u4ec7\u4eba", "\u5c60\u592b",
		"\u6740\u622e\u4e4b\u738b", "\u5c60\u9f99\u4e4b\u738b", "\u9f99\u795e\u9644\u4f53",
		"\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u5c60\u795e\u8005", "\u795e\u7ea7\u9ad8\u624b",
		"\u795e\u4f4d\u738b\u8005", "\u6218\u4e89\u9738\u738b", "\u6218\u4e89\u5c60\u622e",
		"\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u523a\u5ba2", "\u94dc\u724c\u6740\u624b",
		"\u94f6\u724c\u6740\u624b", "\u91d1\u724c\u6740\u624b", "\u6740\u622e\u4e4b\u738b",
		"\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u4e5e\u4e10", "\u7a77\u9b3c", "\u81f4\u5bcc\u4e4b\u9053",
		"\u5546\u5bcc", "\u94b1\u8d22\u4e07\u8d2f", "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u4fee\u771f\u8005",
		"\u4e0a\u4ed9\u4f7f\u8005", "\u5929\u4ed9\u4f7f\u8005", "\u4ed9\u5e1d\u4f7f\u8005", "\u730e\u795e",
		"\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u836f\u533b", "\u836f\u738b", "\u836f\u4ed9", "\u836f\u795e",
		"\u836f\u5e1d", "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u795e\u6c11", "\u4e0b\u4f4d\u795e",
		"\u4e2d\u4f4d\u795e", "\u4e0a\u4f4d\u795e", "\u795e\u738b", "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97",
		"\u6b63\u7248\u73a9\u5bb6", "\u767d\u94f6\u73a9\u5bb6", "\u9ec4\u91d1\u73a9\u5bb6",
		"\u767d\u91d1\u73a9\u5bb6", "\u81f3\u5c0a\u73a9\u5bb6"};
		effectTexts = new String[]{"", "\u5bf9\u9f99\u4f24\u5bb3\u63d0\u9ad82%", "\u5bf9\u9f99\u4f24\u5bb3\u63d0\u9ad84%",
		"\u5bf9\u9f99\u4f24\u5bb3\u63d0\u9ad86%", "\u5bf9\u9f99\u4f24\u5bb3\u63d0\u9ad88%",
		"\u5bf9\u9f99\u4f24\u5bb3\u63d0\u9ad810%", "", "\u5bf9\u9996\u9886\u4f24\u5bb3\u63d0\u9ad82%",
		"\u5bf9\u9996\u9886\u4f24\u5bb3\u63d0\u9ad84%", "\u5bf9\u9996\u9886\u4f24\u5bb3\u63d0\u9ad86%",
		"\u5bf9\u9996\u9886\u4f24\u5bb3\u63d0\u9ad88%", "\u5bf9\u9996\u9886\u4f24\u5bb3\u63d0\u9ad810%", "",
		"\u5bf9\u5b88\u536b\u4f24\u5bb3\u63d0\u9ad82%", "\u5bf9\u5b88\u536b\u4f24\u5bb3\u63d0\u9ad84%",
		"\u5bf9\u5b88\u536b\u4f24\u5bb3\u63d0\u9ad86%", "\u5bf9\u5b88\u536b\u4f24\u5bb3\u63d0\u9ad88%",
		"\u5bf9\u5b88\u536b\u4f24\u5bb3\u63d0\u9ad810%", "",
		"\u6253\u602a\u6389\u843d\u7684\u94f6\u4e24\u63d0\u9ad810%",
		"\u6253\u602a\u6389\u843d\u7684\u94f6\u4e24\u63d0\u9ad820%",
		"\u6253\u602a\u6389\u843d\u7684\u94f6\u4e24\u63d0\u9ad830%",
		"\u6253\u602a\u6389\u843d\u7684\u94f6\u4e24\u63d0\u9ad840%",
		"\u6253\u602a\u6389\u843d\u7684\u94f6\u4e24\u63d0\u9ad850%", "", "\u653b\u51fb\u529b\u63d0\u9ad82%",
		"\u653b\u51fb\u529b\u63d0\u9ad84%", "\u653b\u51fb\u529b\u63d0\u9ad86%", "\u653b\u51fb\u529b\u63d0\u9ad88%",
		"\u653b\u51fb\u529b\u63d0\u9ad810%", "", "\u836f\u7269\u6548\u679c\u63d0\u9ad810%",
		"\u836f\u7269\u6548\u679c\u63d0\u9ad830%", "\u836f\u7269\u6548\u679c\u63d0\u9ad850%",
		"\u836f\u7269\u6548\u679c\u63d0\u9ad870%", "\u836f\u7269\u6548\u679c\u63d0\u9ad890%", "",
		"\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a02%", "\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a04%",
		"\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a06%", "\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a08%",
		"\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a010%", "",
		"\u529b\u91cf\u63d0\u9ad82\u70b9\uff0c\u4f53\u529b\u63d0\u9ad82\u70b9",
		"\u529b\u91cf\u63d0\u9ad810\u70b9\uff0c\u4f53\u529b\u63d0\u9ad810\u70b9",
		"\u529b\u91cf\u63d0\u9ad830\u70b9\uff0c\u4f53\u529b\u63d0\u9ad830\u70b9",
		"\u529b\u91cf\u63d0\u9ad840\u70b9\uff0c\u4f53\u529b\u63d0\u9ad840\u70b9\uff0c\u654f\u6377\u63d0\u9ad840\u70b9",
		"\u529b\u91cf\u63d0\u9ad870\u70b9\uff0c\u4f53\u529b\u63d0\u9ad870\u70b9\uff0c\u654f\u6377\u63d0\u9ad870\u70b9"};
		achievementTexts = new String[]{"\u6740\u6b7b10\u5934\u9f99", "\u6740\u6b7b30\u5934\u9f99", "\u6740\u6b7b50\u5934\u9f99",
		"\u6740\u6b7b100\u5934\u9f99", "\u6740\u6b7b200\u5934\u9f99", "\u5df2\u4e3a\u6700\u9ad8\u7ea7",
		"\u6740\u6b7b2\u4e2a\u9996\u9886", "\u6740\u6b7b3\u4e2a\u9996\u9886", "\u6740\u6b7b6\u4e2a\u9996\u9886",
		"\u6740\u6b7b10\u4e2a\u9996\u9886", "\u6740\u6b7b20\u4e2a\u9996\u9886", "\u5df2\u4e3a\u6700\u9ad8\u7ea7",
		"\u6740\u6b7b10\u4e2a\u5b88\u536b", "\u6740\u6b7b30\u4e2a\u5b88\u536b", "\u6740\u6b7b50\u4e2a\u5b88\u536b",
		"\u6740\u6b7b100\u4e2a\u5b88\u536b", "\u6740\u6b7b200\u4e2a\u5b88\u536b", "\u5df2\u4e3a\u6700\u9ad8\u7ea7",
		"\u62e5\u67091000\u94f6\u4e24", "\u62e5\u67095000\u94f6\u4e24", "\u62e5\u670910000\u94f6\u4e24",
		"\u62e5\u670950000\u94f6\u4e24", "\u62e5\u670999999\u94f6\u4e24", "\u5df2\u4e3a\u6700\u9ad8\u7ea7",
		"\u6740\u6b7b20\u4e2a\u602a\u7269", "\u6740\u6b7b50\u4e2a\u602a\u7269", "\u6740\u6b7b150\u4e2a\u602a\u7269",
		"\u6740\u6b7b300\u4e2a\u602a\u7269", "\u6740\u6b7b400\u4e2a\u602a\u7269", "\u5df2\u4e3a\u6700\u9ad8\u7ea7",
		"\u4f7f\u7528\u6062\u590d\u524210\u6b21", "\u4f7f\u7528\u6062\u590d\u524230\u6b21",
		"\u4f7f\u7528\u6062\u590d\u524250\u6b21", "\u4f7f\u7528\u6062\u590d\u524270\u6b21",
		"\u4f7f\u7528\u6062\u590d\u524290\u6b21", "\u5df2\u4e3a\u6700\u9ad8\u7ea7",
		"\u4eba\u7269\u5347\u52305\u7ea7", "\u4eba\u7269\u5347\u523010\u7ea7", "\u4eba\u7269\u5347\u523020\u7ea7",
		"\u4eba\u7269\u5347\u523040\u7ea7", "\u4eba\u7269\u5347\u523060\u7ea7", "\u5df2\u4e3a\u6700\u9ad8\u7ea7",
		"\u53d1\u90011\u6761\u77ed\u4fe1", "\u53d1\u90014\u6761\u77ed\u4fe1", "\u53d1\u90018\u6761\u77ed\u4fe1",
		"\u53d1\u900112\u6761\u77ed\u4fe1", "\u53d1\u900116\u6761\u77ed\u4fe1", "\u5df2\u4e3a\u6700\u9ad8\u7ea7"};
		monsterKills = 0;
		dragonKills = 0;
		bossKills = 0;
		guardKills = 0;
		hitCount = 0;
		potionUses = 0;
		selectedPos = new byte[]{-1,-1};
		targetPos = new byte[]{-1,-1};
		inTown = false;
		pictureScene = 1;
		needsRedraw = false;
		active = true;
		// True until the trial HP refill notice in update has been shown once.
		trialNotified = true;
		hints = null;
		charCounter = 0;
		charRunning = true;
		core = cor;
		// Twelve slots; see the viewport field for the layout.
		viewport = new short[12];
		tileSetIds = new short[2][];
		viewBounds = new short[4];
		viewBounds[0] = 0;
		viewBounds[1] = 0;
		viewBounds[2] = GameUtil.screenWidth;
		viewBounds[3] = GameUtil.screenHeight;
		screenBounds = new short[4];
		screenBounds[0] = 0;
		screenBounds[1] = 0;
		screenBounds[2] = GameUtil.screenWidth;
		screenBounds[3] = GameUtil.screenHeight;
		// Only the outer array is created here. Each scene's row is created on its first entry in
		// enterStage.
		progressFlags = new byte[sc_size][];
		entities = new Vector();
		sortedEntities = new Vector();
		// The hint text is split into lines once, and core's copy is dropped so only the split
		// lines stay referenced.
		hints = GameUtil.split(cor.texts[8], '\n');
		cor.texts[8] = null;
		// Seeded from the clock so randomInt sequences differ between runs.
		rng.setSeed(System.currentTimeMillis());
		ranks = new byte[8][2];
		bestRanks = new byte[8];
	}
	
	
	/**
	 * Loads scene scene_id and prepares it for play. Returns false with idle set if core.loadScene
	 * fails. A negative entrance_col keeps the player's position and only swaps its animation set.
	 * With preserve_entities true, the current units and the game state are kept. Scene 63 returns
	 * right after spawning, before the view, projectile pool and TurnScheduler are set up.
	 */
	public final boolean enterStage(int scene_id, int entrance_col, int entrance_row, int player_dir, boolean preserve_entities)
	{
		player.state[21] = player.state[31];
		player.overlayTimer = 0;
		
		mode = (byte)scene_id;
		
		// Scene 6 forces difficulty 2 unless core.states[7] is 1.
		if (mode == 6 && core.states[7] != 1)
		{
			player.difficulty = 2;
		}
		
		// Listed scenes are action scenes: the controller is enabled and the flip and airborne
		// flags are reset. Any other scene disables the controller.
		if (mode == 2 || mode == 3 || mode == 4 || mode == 5 || mode == 6 || mode == 7 || mode == 8 || mode == 15 || mode == 16 || mode == 17 || mode == 23 || mode == 24 || mode == 25 || mode == 26 || mode == 27 || mode == 28 || mode == 29 || mode == 30 || mode == 31 || mode == 32 || mode == 33 || mode == 38 || mode == 39 || mode == 40 || mode == 41 || mode == 42 || mode == 43 || mode == 44 || mode == 45 || mode == 46 || mode == 47 || mode == 48)
		{
			ActionController.flipped = false;
			player.airborne = false;
			ActionController.enabled = true;
		}
		else
		{
			ActionController.enabled = false;
		}
		
		// Everything read below (mapParams, tileMap, tileSetIds, rewardTable) must be in place
		// after a successful load.
		if(!core.loadScene(scene_id, this, true))
		{
			StringBuffer sb = new StringBuffer();
			sb.append(scene_id);
			String s1 = sb.toString();
			
			String [] sarr = new String [1];
			sarr[0] = s1;
			
			Object obj = null;
			
			// Keeps update inactive for a scene that failed to load.
			idle = true;
			
			return false;
		}
		
		// Cell size follows the map kind. Kind 2 with mapParams[10] = 44 gives 44*24/44 = 24 by
		// 24, and kind 4 with 33 also gives 24. Division truncates, so 30 under kind 3 gives
		// 720/42 = 17. Kind 5 is square from [10]; other kinds use [10] by [11].
		switch(mapParams[0])
		{
			case 2:
				tileSize[1] = (byte)(mapParams[10] * 24 / 44);
				tileSize[0] = tileSize[1];
				break;
			case 3:
				tileSize[1] = (byte)(mapParams[10] * 24 / 42);
				tileSize[0] = tileSize[1];
				break;
			case 4:
				tileSize[1] = (byte)(mapParams[10] * 24 / 33);
				tileSize[0] = tileSize[1];
				break;
			case 5:
				tileSize[0] = mapParams[10];
				tileSize[1] = tileSize[0];
				break;
			default:
				tileSize[0] = mapParams[10];
				tileSize[1] = mapParams[11];
				break;
		}
		
		// Stores the scene id in byte slot 2; cellValue reads it back when given a negative scene.
		statValue(2,scene_id, true);
		// Zeroes the short slots packed in packedCounters[2].
		packedCounters[2] = 0;
		
		if(tileSetIds[1].length > 0)
		{
			// Entry 0 of the scene's animation sets is the player's appearance.
			short anim_id = tileSetIds[1][0];
			
			if(entrance_col >= 0)
			{
				player.spawn(entrance_col, entrance_row, core.frames[anim_id], core.attributes[anim_id], 0, anim_id);
				
				// A flipped controller starts the player in action variant 12 instead of 0.
				if (!ActionController.flipped)
				{
					player.setAction(player_dir, player_dir, 0);
				}
				else
				{
					player.setAction(player_dir, player_dir, 12);
				}
			}
			else
			{
				player.animations = core.frames[anim_id];
				player.typeCode = core.attributes[anim_id];
			}
		}
		
		if(!preserve_entities)
		{
			entities.removeAllElements();
			
			// On a first visit every progress cell starts at 1, and state 2 makes update run the
			// level 0 and level 1 scripts. A revisit sets state 1, which runs only level 1.
			if(progressFlags[scene_id] == null)
			{
				progressFlags[scene_id] = new byte [rewardTable.length + 1];
				
				int i = 0;
				
				while(i < progressFlags[scene_id].length)
				{
					progressFlags[scene_id][i] = 1;
					i++;
				}
				
				statValue(0,2,true);
			}
			else
			{
				statValue(0,1,true);
			}
			
			int y = 0;
			
			// Spawns a Unit for each cell whose animation-set or behavior field is non-zero, at
			// that cell's column and row.
			while(y < tileMap.length)
			{
				int x = 0;
				
				while(x < tileMap[y].length)
				{
					// Shift binds tighter than &. Example with shift 8 and mask 255: cell
					// 0x00030500 gives animation set 5, and with shift 16 behavior 3.
					int animset_id = tileMap[y][x] >> ((int)mapParams[3]) & fieldMasks[2];
					int behavior_id = tileMap[y][x] >> ((int)mapParams[4]) & fieldMasks[3];
					
					if(animset_id > 0 || behavior_id > 0)
					{
						boolean visible = true;
						short[][] frames = null;
						int state_flags = 0;
						
						if(animset_id > 0)
						{
							// Map numbers are 1-based because 0 means no animation, so one is
							// subtracted to index tileSetIds[1].
							animset_id = (int) tileSetIds[1][animset_id-1];
							state_flags = core.attributes[animset_id];
							frames = core.frames[animset_id];
						}
						
						// Units without frames, or of type 50, are created hidden. The type is
						// bits 4 to 9 of the attribute word.
						if(frames == null || (state_flags >> 4 & 63) == 50)
						{
							visible = false;
						}
						
						Unit new_entity = new Unit(this);
						new_entity.initialize(visible);
						new_entity.spawn(x,y,frames,state_flags,behavior_id,animset_id);
						
						entities.addElement(new_entity);
						
						// The type is re-read from the spawned unit rather than from the raw
						// attribute word.
						state_flags = new_entity.typeCode;
						
						state_flags = (state_flags >> 4) & 63;
						
						// Types 30 to 32 are given a roaming area.
						if(state_flags >= 30 && state_flags <= 32)
						{
							new_entity.setRoamArea(state_flags, 0);
						}
					}
					
					x++;
				}
				
				y++;
			}
		}
		
		if(mode == 63)
		{
			return true;
		}
		
		// The map view is created once and reset on every later entry.
		if(hud == null)
		{
			hud = new MapView(this);
			hud.reset();
		}
		else
		{
			hud.reset();
		}
		
		// Closes any overlay screen left over from the previous scene.
		overlays.removeAllElements();
		BaseScreen.current = -1;
		
		player.effectTimer = 0;
		targetBarShown = false;
		skipAllowed = false;
		cutscene = false;
		notice = 0;
		
		player.selectSkillRow(scene_id);
		// Clears the dropped markers and refills a pool of ten projectiles. updateProjectiles
		// skips those whose state[3] is -1.
		combat.markers.removeAllElements();
		combat.pending = new Vector(10);
		
		int i = 0;
		
		while(i < 10)
		{
			Projectile proj = new Projectile(this);
			combat.pending.addElement(proj);
			i++;
		}
		
		// Path scheduler sized to the map: tileMap[0].length columns by tileMap.length rows.
		director = new TurnScheduler(this, (byte)0,(byte)0,(byte)0,(byte)0,DIRECTIONS,tileMap[0].length,tileMap.length);
		director.loadMap(tileMap);
		
		return true;
	}	
	
	
	// (collision_level & 1) tests against units and markers, (collision_level & 2) against map tiles
	final Unit resolveCollision(int src_x, int src_y, int src_w, int src_h, Unit src_obj, boolean drop_blocked, Projectile dodge_source, int collision_level)
	{
		// Returns the unit that was hit, src_obj itself when the map edge or a wall blocks, or
		// null when the box is free. The box offsets {left, top, right, bottom} come from the
		// projectile's bytes when dodge_source is given, otherwise from the unit's attackRange.
		// Checks run in order: map edge, then units and markers, then tiles, and the first match
		// returns.
		byte bound_top;
		byte bound_left;
		byte bound_bottom;
		byte bound_right;
		
		int j1;
		int k1;
		
		if(dodge_source != null)
		{
			bound_top = dodge_source.bytes[0];
			bound_left = dodge_source.bytes[1];
			bound_bottom = dodge_source.bytes[2];
			bound_right = dodge_source.bytes[3];
		}
		else
		{
			bound_top = src_obj.attackRange[0];
			bound_left = src_obj.attackRange[1];
			bound_bottom = src_obj.attackRange[2];
			bound_right = src_obj.attackRange[3];
		}
		
		short[] bound_bottom_short_ptr;
		short[] bound_top_short_ptr = new short[4];
		
		// Box in pixels, from x + offsets[0], y + offsets[1] to x + offsets[2], y + offsets[3]. At
		// (40, 60) with offsets {-6, -4, 6, 0}, it spans 34,56 to 46,60.
		bound_top_short_ptr[0] = (short)(src_x + bound_top);
		bound_top_short_ptr[1] = (short)(src_y + bound_left);
		bound_top_short_ptr[2] = (short)(src_x + bound_bottom);
		bound_top_short_ptr[3] = (short)(src_y + bound_right);
		
		bound_bottom_short_ptr = bound_top_short_ptr;
		
		// Cell containing the reference point itself, not the box; the tile test starts from it.
		int j = src_x / (int)tileSize[0];
		
		int k = src_y / (int)tileSize[1];
		
		if(dodge_source != null)
		{
			// Any part of the box outside the map's pixel extent counts as blocked.
			if(bound_bottom_short_ptr[0] < 0 || bound_bottom_short_ptr[1] < 0 || bound_bottom_short_ptr[2] >= viewport[10] * (int)tileSize[0] || bound_bottom_short_ptr[3] >= viewport[11] * (int)tileSize[1])
			{
				return src_obj;
			}
			
			// A projectile whose state[12] is not 1 can hit only the player. One whose state[12]
			// is 1 hits the first drawn unit, in draw order, with frames and type 45 or lower.
			if(dodge_source.state[12] != 1 && player.isInRange(bound_bottom_short_ptr))
			{
				return player;
			}
			
			if(dodge_source.state[12] == 1)
			{
				k1 = 0;
				
				while(k1 < sortedEntities.size())
				{
					Unit unit = (Unit)sortedEntities.elementAt(k1);
					
					if(unit.inRange && unit != player)
					{
						int un_state = unit.typeCode;
						
						un_state = (un_state >> 4) & 63;
						
						if(un_state <= 45 && unit.isInRange(bound_bottom_short_ptr))
						{
							if(unit.animations != null)
							{
								return unit;
							}
						}
					}
					
					k1++;
				}
			}
		}
		else
		{
			if(bound_bottom_short_ptr[0] < 0 || bound_bottom_short_ptr[1] < 0 || bound_bottom_short_ptr[2] >= viewport[10] * (int)tileSize[0] || bound_bottom_short_ptr[3] >= viewport[11] * (int)tileSize[1])
			{
				return src_obj;
			}
			
			if((collision_level & 1) != 0)
			{
				// A non-player source hits the player. Any unit of type 49 overlapping the box is
				// also reported as the player.
				if(src_obj != player)
				{
					if(player.isInRange(bound_bottom_short_ptr))
					{
						return player;
					}
					
					k1 = 0;
					
					while(k1 < entities.size())
					{
						int zstate_flags = 0;
						
						zstate_flags = ((Unit)entities.elementAt(k1)).typeCode;
						zstate_flags = (zstate_flags >> 4) & 63;
						
						if(zstate_flags == 49 && ((Unit)entities.elementAt(k1)).isInRange(bound_bottom_short_ptr))
						{
							return player;
						}
						
						k1++;
					}
				}
				
				// For the player, an overlapping unit with frames is returned, while a hidden one
				// acts as a trigger.
				if(src_obj == player)
				{
					k1 = 0;
					
					while(k1 < entities.size())
					{
						Unit enemy = (Unit)entities.elementAt(k1);
						
						if(enemy.inRange && enemy != player && enemy.isInRange(bound_bottom_short_ptr))
						{
							if(enemy.animations != null)
							{
								// In action state 11 the player passes through units, and also
								// ignores walls further down, unless the stage is paused.
								if(src_obj.state[10] == 11 && !paused)
								{
									return null;
								}
								
								return enemy;
							}
							
							// In action states 0, 1, 11, 12, 15 and 16, the trigger fires through
							// tryAct(4, 0) and blocks only if that returns true. In any other
							// state the hidden unit is returned directly.
							if(src_obj.state[10] < 2 || src_obj.state[10] == 11 || src_obj.state[10] == 12 || src_obj.state[10] == 15 || src_obj.state[10] == 16)
							{
								src_obj.state[42] = 0;
								
								if(enemy.tryAct(4, 0))
								{
									return enemy;
								}
							}
							else
							{
								return enemy;
							}
							
						}
						
						k1++;
					}
					
					Object obj = null;
					
					k1 = 0;
					
					// Each marker is {id, x, y, and two values for addItem}. It is picked up when
					// the player's box overlaps the 14 by 14 square around its point and addItem
					// accepts it; action state 11 never picks up.
					while(k1 < combat.markers.size())
					{
						Object obj1 = combat.markers.elementAt(k1);
						short[] short_arr = (short[])obj1;
						
						short short_1 = short_arr[1];
						short short_2 = (short)(short_1 - 7);
						
						short short_3 = short_arr[2];
						short short_4 = (short)(short_3 - 7);
						
						short short_5 = short_arr[1];
						short short_6 = (short)(short_5 + 7);
						
						short short_7 = short_arr[2];
						short short_8 = (short)(short_7 + 7);
						
						short[] short_9 = new short[]{short_2,short_4,short_6,short_8};
						
						if(player.isInRange(short_9))
						{
							int spr_key = src_obj.state[10];
							
							if(spr_key != 11 && player.addItem(short_arr[0],short_arr[3],short_arr[4],true))
							{
								combat.markers.removeElementAt(k1);
								// Steps back so the element that shifted into this index is also
								// checked.
								k1--;
							}
						}
						
						k1++;
					}
				}
			}
		}
		
		if((collision_level & 2) != 0)
		{
			if(src_obj.state[10] == 11 && !paused)
			{
				return null;
			}
			
			byte half_w = (byte)(tileSize[0] >> 1);
			byte half_h = (byte)(tileSize[1] >> 1);
			
			// The point's signed offset from its cell centre picks the 2 by 2 block of cells to
			// test. With 16-pixel tiles, x = 40 is exactly at column 2's centre, so columns 1 and
			// 2 are tested; x = 41 tests columns 2 and 3. Rows work the same way.
			k1 = src_x - (j * (int)tileSize[0] + half_w);
			j1 = src_y - (k * (int)tileSize[1] + half_h);
			
			int m1 = -1;
			int i2 = -1;
			
			// k2 and l2 are the pixel left and top of the first cell in the block; l2 advances one
			// row per outer pass.
			int k2 = (j - 1) * (int)tileSize[0];
			int l2 = (k - 1) * (int)tileSize[1];
			
			if(k1 > 0)
			{
				m1++;
				k2 += (int)tileSize[0]; 
			}
			
			if(j1 > 0)
			{
				i2++;
				l2 += (int)tileSize[1]; 
			}
			
			// each tile is split into four quarters, blocked ones flagged by the low four bits of its tile flags
			byte corner_offsets [][] = new byte[4][];
			corner_offsets[0] = new byte[2];
			corner_offsets[0][0] = 0;
			corner_offsets[0][1] = 0;
			
			corner_offsets[1] = new byte[2];
			corner_offsets[1][0] = half_w;
			corner_offsets[1][1] = 0;
			
			corner_offsets[2] = new byte[2];
			corner_offsets[2][0] = half_w;
			corner_offsets[2][1] = half_h;
			
			corner_offsets[3] = new byte[2];
			corner_offsets[3][0] = 0;
			corner_offsets[3][1] = half_h;
			
			int l1 = 0;
			
			while(l1 < 2)
			{
				int tile_idx = 0;
				
				while(tile_idx < 2)
				{
					int dx = j + m1 + tile_idx;
					
					if(dx >= 0 && dx < (int)viewport[10])
					{
						int dy = k + i2 + l1;
					
						if(dy >= 0 && dy < (int)viewport[11])
						{
							short[] collision_rect = new short[4];
							collision_rect[0] = (short)(k2 + tile_idx * (int)tileSize[0]);
							collision_rect[1] = (short)(l2);
							collision_rect[2] = (short)(collision_rect[0] + (int)tileSize[0]);
							collision_rect[3] = (short)(collision_rect[1] + (int)tileSize[1]);
							
							if(GameUtil.intersects(bound_bottom_short_ptr,collision_rect))
							{
								int cell_tile = tileMap[dy][dx];
								cell_tile = (cell_tile >> ((int)mapParams[1])) & (int)fieldMasks[0];
								
								int tile_key = (int)(cell_tile << 1);
								
								// Tile id 0 gives key 0 and is treated as solid.
								if(tile_key < 2)
								{
									return src_obj;
								}
								
								// All four quarter bits set: the whole cell is solid, with no
								// per-quarter test.
								if((tileFlags[tile_key-1] & 0xf) == 0xf)
								{
									return src_obj;
								}
								
								if((tileFlags[tile_key-1] & 0xf) != 0)
								{
									int corner = 0;
									
									while(corner < 4)
									{
										if((tileFlags[tile_key-1] >> corner & 1) != 0)
										{
											short[] collision_rect_shortptr = new short[4];
											
											// Each blocked quarter is inset by 2 pixels on every
											// side, so it is half_w - 4 wide. With 16-pixel tiles,
											// the top-right quarter starts 10 pixels into the cell
											// and is 4 pixels wide.
											collision_rect_shortptr[0] = (short) (k2 + tile_idx * (int)tileSize[0] + corner_offsets[corner][0] + 2);
											collision_rect_shortptr[1] = (short) (l2 + ((int) corner_offsets[corner][1]) + 2);
											collision_rect_shortptr[2] = (short) (collision_rect_shortptr[0] + ((int)half_w) - 4);
											collision_rect_shortptr[3] = (short) (collision_rect_shortptr[1] + ((int)half_h) - 4);
											
											if(GameUtil.intersects(bound_bottom_short_ptr,collision_rect_shortptr))
											{
												// When state[13] is 1 on a unit move, the tile's
												// slide offsets turn the player's slideDirection: dx
												// applies for even facings and dy for odd ones.
												// Example: facing 0 with a stored dx of 30 gives 30
												// - 31 = -1, and -1 % 4 is -1 in Java, so the
												// direction becomes 3.
												if(src_obj.state[13] == 1 && dodge_source == null)
												{
													dx = (int)(tileFlags[tile_key - 1] >> 4);
													dx = (dx & 63) - 31;
													
													dy = (int)(tileFlags[tile_key - 1] >> 10);
													dy = (dy & 63) - 31;
													
													if(dx != 0 || dy != 0)
													{
														if(src_obj.state[9] % 2 == 0)
														{
															player.slideDirection = (byte)((src_obj.state[9] + dx) % 4);
														}
														else
														{
															player.slideDirection = (byte)((src_obj.state[9] + dy) % 4);
														}
														
														if(player.slideDirection < 0)
														{
															player.slideDirection = 3;
														}
													}
												}
												
												return src_obj;
											}
										}
										
										corner++;
									}
								}
							}
						}
					}
					
					tile_idx++;
				}
				
				l2 += (int)tileSize[1];
				
				l1++;
			}
			
			return null;
		}
		
		return null;
	}
	
	
	/**
	 * Turns a step of scale units in direction dir_idx into a screen offset and adds it to
	 * (tile_x, tile_y). It uses the isoToScreen basis divided by the tile height mapParams[11].
	 * With p6 = p8 = p11 = 16 and p7 = p9 = 0, direction 1 at scale 8 adds 8 to x. The result is
	 * written into viewport[0] and [1], so read it before the next conversion.
	 */
	final short[] tileToScreen(int tile_x, int tile_y, int scale, int dir_idx)
	{
		int dx = scale * DIRECTIONS[dir_idx][0];
		int dy = scale * DIRECTIONS[dir_idx][1];
		
		int mdx = dx * (int)mapParams[6] / (int)mapParams[11];
		int mdy = dy * (int)mapParams[9] / (int)mapParams[11];
		
		mdx = mdx + mdy;
		
		mdy =
		(dy * ((int)mapParams[8]) / ((int)mapParams[11]))
		+
		(-1 * dx * ((int)mapParams[7]) / ((int)mapParams[11]));
		
		viewport[0] = (short)(tile_x + mdx);
		viewport[1] = (short)(tile_y + mdy);
		
		return viewport;
	}
	
	
	/**
	 * Centre of cell (map_x, map_y) in map pixels. A column step moves by (p6, -p7) and a row step
	 * by (p9, p8). The y term counts columns from the right edge, so the last column gets no p7
	 * lift. With p6 = p8 = 16, p7 = p9 = 0 and 16-pixel tiles, cell (2, 3) maps to (32 + 8, 48 +
	 * 8) = (40, 56).
	 */
	final short[] isoToScreen(int map_x, int map_y, short[] dest_buf)
	{
		// Without a buffer, the result goes into the shared viewport[0] and [1].
		if(dest_buf == null)
		{
			dest_buf = viewport;
		}
		
		dest_buf[0] = (short)(((int)mapParams[6]) * map_x + ((int)mapParams[9]) * map_y);
		dest_buf[1] = (short)(((int)mapParams[8]) * map_y + ((int)mapParams[7]) * (((int)viewport[10]) - map_x - 1));
		
		// Kind 5 maps get a further half-tile shift right, on top of the centring below.
		if(mapParams[0] == 5)
		{
			dest_buf[0] = (short) (dest_buf[0] + (mapParams[10] >> 1));
		}
		
		dest_buf[0] = (short) (dest_buf[0] + ((int)mapParams[10] >> 1));
		dest_buf[1] = (short) (dest_buf[1] + ((int)mapParams[11] >> 1));
		
		return dest_buf;
	}
	
	
	/**
	 * Inverse of isoToScreen: solves the 2 by 2 basis for row then column and writes them to
	 * viewport[1] and [0]; dest_buf is not used. With use_cached true, a negative numerator yields
	 * -1 instead of truncating toward 0. With false, the numerators are first multiplied by the
	 * tile size. With the plain basis above, (40, 56) gives row 896/256 = 3 and column 640/256 =
	 * 2.
	 */
	final short[] screenToMap(int screen_x, int screen_y, short[] dest_buf, boolean use_cached)
	{
		short[] ohshort = viewport;
		int ppi = ((int)mapParams[7]) * screen_x + ((int)mapParams[6]) * screen_y - ((int)viewport[10]) * ((int)mapParams[7]) * ((int)mapParams[6]);
		
		if(!use_cached)
		{
			ppi *= ((int)tileSize[1]);
		}
		
		if(ppi < 0 && use_cached)
		{
			ohshort[1] = (short) (-1);
		}
		else
		{
			ohshort[1] = (short)(ppi / (((int)mapParams[7]) * ((int)mapParams[9]) + ((int)mapParams[6]) * ((int)mapParams[8])));
		}
		
		// Removes the extra half-tile shift that isoToScreen adds for kind 5 before solving for
		// the column.
		if(((int)mapParams[0]) == 5)
		{
			screen_x -= (mapParams[10] >> 1);
		}
		
		ppi = ((int)mapParams[8]) * screen_x - ((int)mapParams[9]) * screen_y + ((int)mapParams[9]) * ((int)mapParams[7]) * ((int)viewport[10]);
		
		if(!use_cached)
		{
			ppi *= ((int)tileSize[0]);
		}
		
		if(ppi < 0 && use_cached)
		{
			ohshort[0] = (short) (-1);
		}
		else
		{
			ohshort[0] = (short)(ppi / (((int)mapParams[6]) * ((int)mapParams[8]) + ((int)mapParams[9]) * ((int)mapParams[7])));
		}
		
		return ohshort;
	}
	
	/**
	 * Centres the camera offset viewport[6], [7] on the target within viewBounds, clamped to the
	 * map extents in [8], [9]. With bounds 0 to 240 and a 480-pixel map, target 100 gives 120 -
	 * 100 = 20, clamped to 0. Target 400 gives -280, and 240 + 280 > 480, so it becomes -240.
	 * Returns false without touching the visible range when the offset is unchanged and wrap is
	 * false.
	 */
	final boolean updateCamera(int target_x, int target_y, boolean force_calc, boolean wrap)
	{
		short old_x = viewport[6];
		short old_y = viewport[7];
		
		viewport[6] = (short)((viewBounds[2] + viewBounds[0] >> 1) - target_x);
		if(viewport[6] > viewBounds[0])
		{
			viewport[6] = viewBounds[0];
		}
		if(viewBounds[2] - viewport[6] > viewport[8])
		{
			viewport[6] = (short)(viewBounds[2] - viewport[8]);
		}
		
		viewport[7] = (short)((viewBounds[3] + viewBounds[1] >> 1) - target_y);
		if(viewport[7] > viewBounds[1])
		{
			viewport[7] = viewBounds[1];
		}
		if(viewBounds[3] - viewport[7] > viewport[9])
		{
			viewport[7] = (short)(viewBounds[3] - viewport[9]);
		}
		
		if(!wrap && old_x == viewport[6] && old_y == viewport[7])
		{
			return false;
		}
		
		// Only kinds below 2 cull by cell: columns run from floor((left - offset) / width) to
		// ceil((right - offset) / width), clamped to the map. With offset -40, 16-pixel tiles and
		// bounds 0 to 240, that is columns 2 up to 18. Other kinds mark the whole map visible.
		if(mapParams[0] < 2)
		{
			viewport[2] = (short)((viewBounds[0] - viewport[6]) / (int)mapParams[10]);
			viewport[4] = (short)((viewBounds[2] - viewport[6] + (int)mapParams[10] - 1) / (int)mapParams[10]);
			viewport[3] = (short)((viewBounds[1] - viewport[7]) / (int)mapParams[11]);
			viewport[5] = (short)((viewBounds[3] - viewport[7] + (int)mapParams[11] - 1) / (int)mapParams[11]);
			if(viewport[2] < 0)
			{
				viewport[2] = 0;
			}
			if(viewport[3] < 0)
			{
				viewport[3] = 0;
			}
			if(viewport[5] > viewport[11])
			{
				viewport[5] = viewport[11];
			}
			if(viewport[4] > viewport[10])
			{
				viewport[4] = viewport[10];
			}
			
		}
		else
		{
			short[] temp = viewport;
			viewport[3] = 0;
			temp[2] = 0;
			temp[4] = viewport[10];
			temp[5] = viewport[11];
		}
		
		// Asks render to redraw the map.
		dirtyFlags |= 1;
		
		return true;
	}
	
	
	/**
	 * Inserts a unit into sortedEntities by binary search, keeping drawOrder ascending. Units
	 * outside viewBounds or without frames are skipped and false is returned. An equal order goes
	 * after the matching entry the search lands on. Example: with orders 2, 5, 9, a new 6 moves
	 * the low end to the 5, the gap closes, and 6 is inserted at index 2.
	 */
	public final boolean addEntity(Unit new_entity)
	{
		if(!new_entity.updateInRange(viewBounds) || new_entity.animations == null)
		{
			return false;
		}
		
		if(sortedEntities.size() == 0)
		{
			sortedEntities.addElement(new_entity);
		}
		else
		{
			int entity_order = new_entity.drawOrder(mapParams[0]);
			
			int i = 0;
			int j = sortedEntities.size() - 1;
			int i1 = (i+j)/2;
			
			// Orders at or below the first, or at or above the last, are placed at the ends
			// without searching.
			if(entity_order <= ((Unit)sortedEntities.elementAt(i)).drawOrder(mapParams[0]))
			{
				sortedEntities.insertElementAt(new_entity,i);
			}
			else
			{
				if(entity_order >= ((Unit)sortedEntities.elementAt(j)).drawOrder(mapParams[0]))
				{
					sortedEntities.insertElementAt(new_entity, j+1);
				}
				else
				{
					while((j-i) > 1)
					{
						int mid_order = ((Unit)sortedEntities.elementAt(i1)).drawOrder(mapParams[0]);
						
						if(entity_order == mid_order)
						{
							i = i1;
							break;
						}
						
						if(entity_order > mid_order)
						{
							i = i1;
						}
						else
						{
							j = i1;
						}
						
						i1 = (i+j)/2;
					}
					
					sortedEntities.insertElementAt(new_entity,i+1);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Passes (x, y) to tryAct of each unit with frames, in spawn order, and stops at the first
	 * that returns true. Callers pass a script level with 0, or -1 with the frame delta.
	 */
	public final void notifyEntitiesAt(int x, int y)
	{
		int i = 0;
		
		while(i < entities.size())
		{
			if(((Unit)entities.elementAt(i)).animations != null)
			{
				if(((Unit)entities.elementAt(i)).tryAct(x,y))
				{
					return;
				}
			}
			
			i++;
		}
	}
	
	/**
	 * Advances each pooled projectile whose state[3] is not -1; -1 marks a free slot.
	 */
	public final void updateProjectiles()
	{
		int i = 0;
		
		while(i < combat.pending.size())
		{
			if(((Projectile)combat.pending.elementAt(i)).state[3] != -1)
			{
				((Projectile)combat.pending.elementAt(i)).update();
			}
			
			i++;
		}
	}
	
	/**
	 * Runs one frame for the state in statValue slot 0. Then, if any dirty bit is set, it re-sorts
	 * units when bit value 2 is set and asks core to repaint. Returns true only while idle, and
	 * false in every other path.
	 */
	final boolean update(int dt)
	{	
		if(idle)
		{
			return true;
		}
		// Frames counted since startGame cleared the counters.
		packedCounters[0]++;
		
		int state = statValue(0,0, false);
		
		// A pending reset is cleared first, then core.flush runs, before the state is handled.
		if(pendingReset)
		{
			pendingReset = false;
			core.flush();
		}
		
		switch(state)
		{
			// Cases 2, 1 and 3 fall through. State 2 runs the level 0 and then level 1 scripts and
			// triggers; state 1 runs only level 1 and marks the map and sort dirty. All three end
			// by moving to state 15.
			case 2:
			{
				menu.enterLevel(0,true);
				
				notifyEntitiesAt(0,0);
			}
			
			case 1:
			{
				menu.enterLevel(1,true);
				notifyEntitiesAt(1,0);
				dirtyFlags |= 1 | 2;
			}
			
			case 3:
			{
				statValue(0,15,true);
				break;
			}
			
			// State 15 starts a scene. Cutscene scenes play their picture lines first; other
			// scenes switch to state 4 and run script row 1.
			case 15:
			{
				if(mode == 3 || mode == 4 || mode == 5 || mode == 49 || mode == 50)
				{
					// Each picture line is a frame sequence in core.frames[tileSetIds[0][0]], and
					// one update advances one frame.
					if(dialogLine < core.frames[tileSetIds[0][0]].length)
					{
						if(dialogLine == 0 && !dialogStarted)
						{
							menu.execute(rewardTable[1],12,cellValue(-1,1,0,false),cellValue(-1,0,0,false),messages[1],null);
							dialogStarted = true;
						}
						
						// While frames remain, charCounter rises to 19 and then falls by two as
						// the caption fade. Every 33rd frame (index 32, 65, ...) turns to the next
						// caption page, wrapping to page 0 past the last.
						if(dialogChar < core.frames[tileSetIds[0][0]][dialogLine].length - 1)
						{
							dialogChar++;
							
							if(charRunning)
							{
								charCounter++;
								if(charCounter > 18)
								{
									charRunning = false;
								}
							}
							else
							{
								charCounter -= 2;
							}
							
							if(dialogChar % 33 == 32)
							{
								dialogPage++;
								charRunning = true;
								charCounter = 0;
								
								String [] readable_hexes = GameUtil.split(messages[0][dialogLine], '\n');
								
								if(dialogPage >= readable_hexes.length)
								{
									dialogPage = 0;
								}
							}
						}
						else
						{
							if(dialogLine < messages[0].length && dialogLine != 1 && dialogLine != 2 && dialogLine != 3 && dialogLine != 4)
							{
								String [] readable_hexes = GameUtil.split(messages[0][dialogLine], '\n');
								
								if(readable_hexes.length > 1 && dialogPage < readable_hexes.length)
								{
									MessageBox.getInstance(this).show(readable_hexes[dialogPage],null,5);
									dialogPage++;
								}
								else
								{
									dialogPage = 0;
									dialogLine++;
									dialogChar = 0;
								}
							}
							else
							{
								dialogPage = 0;
								dialogLine++;
								dialogChar = 0;
							}
						}
					}
					
					// Playback continues at about 150 ms per frame until the lines run out or key
					// code -7 is read. Then the cursor is rewound and the end script, row 2, runs.
					if(dialogLine < core.frames[tileSetIds[0][0]].length && core.nextKey() != -7)
					{
						dirtyFlags |= 1;
						
						GameUtil.sleep(150);
					}
					else
					{
						dialogLine = 0;
						dialogChar = 0;
						dialogPage = 0;
						dialogStarted = false;
						core.refresh();
						
						menu.execute(rewardTable[2],12,cellValue(-1,1,0,false),cellValue(-1,0,0,false),messages[2],null);
						
						return false;
					}
				}
				else
				{
					statValue(0,4,true);
					menu.execute(rewardTable[1],12,cellValue(-1,1,0,false),cellValue(-1,0,0,false),messages[1],null);
				}
				break;
			}
			
			// State 4 is active play. Each player timer counts down by one per update and stops at
			// 0; comboHits resets when comboTimer expires.
			case 4:
			{
				if(player.overlayTimer > 0)
				{
					player.overlayTimer--;
					
					if(player.overlayTimer <= 0)
					{
						player.overlayTimer = 0;
					}
				}
				
				if(player.comboTimer > 0)
				{
					player.comboTimer--;
					
					if(player.comboTimer <= 0)
					{
						player.comboTimer = 0;
						player.comboHits = 0;
					}
				}
				
				if(player.reserved > 0)
				{
					player.reserved--;
					
					if(player.reserved <= 0)
					{
						player.reserved = 0;
					}
				}
				
				if(player.chargeTimer > 0)
				{
					player.chargeTimer--;
					
					if(player.chargeTimer <= 0)
					{
						player.chargeTimer = 0;
					}
				}
				
				if(player.variant > 0)
				{
					player.variant--;
					
					if(player.variant <= 0)
					{
						player.variant = 0;
					}
				}
				
				if(player.bonusHits > 0)
				{
					player.bonusHits--;
					
					if(player.bonusHits <= 0)
					{
						player.bonusHits = 0;
					}
				}
				
				if(player.bonusSkill > 0)
				{
					player.bonusSkill--;
					
					if(player.bonusSkill <= 0)
					{
						player.bonusSkill = 0;
					}
				}
				
				if(player.cooldown > 0)
				{
					player.cooldown--;
					
					if(player.cooldown <= 0)
					{
						player.cooldown = 0;
					}
				}
				
				if(player.altCooldown > 0)
				{
					player.altCooldown--;
					
					if(player.altCooldown <= 0)
					{
						player.altCooldown = 0;
					}
				}
				
				// Unless core.states[6] is 1, a player at 0 HP or below is refilled to maximum,
				// with a notice shown once per stage object.
				if(core.states[6] != 1)
				{
					if(player.hp[0] <= 0)
					{
						if(trialNotified)
						{
							MessageBox.getInstance(this).show("\u73B0\u5728\u662F\u8BD5\u73A9\u9636\u6BB5\uFF0C\u4E3B\u89D2\u6FD2\u6B7B\u65F6\u8840\u91CF\u81EA\u52A8\u8865\u6EE1\uFF0C\u6B63\u7248\u6FC0\u6D3B\u540E\u5C06\u53D6\u6D88\u6B64\u529F\u80FD",null,2);
							trialNotified = false;
						}
						
						player.hp[0] = player.hp[1];
					}
				}
				
				// With core.states[3] set, dropping below half HP uses the first stocked potion,
				// checking slots 2, 1, then 0. At 100 maximum HP, 49 triggers and 50 does not. A
				// slot that runs out is cleared from equippedSkills[4] if it was selected there.
				if(core.states[3] == 1)
				{
					if(player.hp[0] < player.hp[1] / 2)
					{
						if(player.itemCounts[2][2] > 0)
						{
							player.applyItemEffect(2);
							
							combat.adjustCounter(2,8,-1,false);
							
							player.itemCounts[2][2]--;
							
							if(player.itemCounts[2][2] <= 0)
							{
								if(player.equippedSkills[4] == 2)
								{
									player.equippedSkills[4] = -1;
								}
							}
						}
						else
						{
							if(player.itemCounts[1][2] > 0)
							{
								player.applyItemEffect(1);
								
								combat.adjustCounter(1,8,-1,false);
								
								player.itemCounts[1][2]--;
								
								if(player.itemCounts[1][2] <= 0)
								{
									if(player.equippedSkills[4] == 1)
									{
										player.equippedSkills[4] = -1;
									}
								}
							}
							else
							{
								if(player.itemCounts[0][2] > 0)
								{
									player.applyItemEffect(0);
									combat.adjustCounter(0,8,-1,false);
									player.itemCounts[0][2]--;
									
									if(player.itemCounts[0][2] <= 0)
									{
										if(player.equippedSkills[4] == 0)
										{
											player.equippedSkills[4] = -1;
										}
									}
								}
							}
						}
					}
				}
				
				// A true result from the player ends the frame early, skipping units, projectiles,
				// camera and the repaint check.
				if(player.tryAct(-1,dt))
				{
					return false;
				}
				
				notifyEntitiesAt(-1,dt);
				updateProjectiles();
				
				// The camera follows the player except while skipAllowed is set.
				if(!skipAllowed)
				{
					hud.followTarget(player);
				}
				
				break;
			}
			
			// State 5 returns before the dirty-flag handling, so nothing is re-sorted or
			// repainted.
			case 5:
			{
				return false;
			}
			
			// States 6 to 14 and 16 each open one overlay screen on first use. They set
			// BaseScreen.current to the state minus 6, which render uses to choose the painter,
			// and pass dt to the screen every frame.
			case 6:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 0;
					
					BattleScreen k1 = new BattleScreen(this);
					overlays.addElement(k1);
				}
				
				((BattleScreen)overlays.elementAt(0)).update(dt);
				
				break;
			}
			
			case 7:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 1;
					
					ShopScreen q1 = new ShopScreen(this);
					overlays.addElement(q1);
				}
				
				((ShopScreen)overlays.elementAt(0)).update(dt);
				
				break;
			}
			
			case 8:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 2;
					
					ChatScreen e1 = new ChatScreen(this);
					overlays.addElement(e1);
				}
				
				((ChatScreen)overlays.elementAt(0)).update(dt);
				
				break;
			}
			
			case 9:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 3;
					
					RankScreen m1 = new RankScreen(this);
					overlays.addElement(m1);
				}
				
				((RankScreen)overlays.elementAt(0)).update(dt);
				
				break;
			}
			
			case 10:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 4;
					
					GameScreen f1 = new GameScreen(this);
					overlays.addElement(f1);
				}
				
				((GameScreen)overlays.elementAt(0)).onKey(dt);
				
				break;
			}
			
			case 11:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 5;
					
					LevelScreen l1 = new LevelScreen(this);
					overlays.addElement(l1);
				}
				
				((LevelScreen)overlays.elementAt(0)).update(dt);
				
				break;
			}
			
			case 12:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 6;
					
					HelpScreen o1 = new HelpScreen(this);
					overlays.addElement(o1);
				}
				
				((HelpScreen)overlays.elementAt(0)).update(dt);
				
				break;
			}
			
			case 13:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 7;
					
					ShopScreen2 u1 = new ShopScreen2(this);
					overlays.addElement(u1);
				}
				
				((ShopScreen2)overlays.elementAt(0)).handleCommand(dt);
				
				break;
			}
			
			case 14:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 8;
					
					PlayerScreen z1 = new PlayerScreen(this);
					overlays.addElement(z1);
				}
				
				((PlayerScreen)overlays.elementAt(0)).update(dt);
				
				break;
			}
			
			case 16:
			{
				if(overlays.size() == 0)
				{
					BaseScreen.current = 10;
					
					ProductPanel r1 = new ProductPanel(this);
					overlays.addElement(r1);
				}
				
				((ProductPanel)overlays.elementAt(0)).handleKey(dt);
				
				break;
			}
			
		}
		
		if(dirtyFlags != 0)
		{
			// The sorted draw list is rebuilt from scratch: player first, then each unit in spawn
			// order.
			if((dirtyFlags & 2) != 0)
			{
				sortedEntities.removeAllElements();
				addEntity(player);
				
				int i1 = 0;
				
				while(i1 < entities.size())
				{
					addEntity((Unit)entities.elementAt(i1));
					
					i1++;
				}
			}
			
			core.repaint();
		}
		
		return false;
	}
	
	/**
	 * True in every state except 4, active play.
	 */
	protected final boolean isNotPlaying()
	{
		if(statValue(0 , 0, false) != 4)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Resets all session progress, builds a fresh player and moves to state 15. initSubsystems
	 * runs before menu.enterLevel because it creates menu. Returns true.
	 */
	final boolean startGame()
	{
		int i = 0;
		
		while(i < progressFlags.length)
		{
			progressFlags[i] = null;
			i++;
		}
		
		for(i = 0; i < packedCounters.length; i++)
		{
			packedCounters[i] = 0;
		}
		
		idle = false;
		
		statValue(0,15,true);
		
		initSubsystems();
		
		player = new PlayerState(this);
		
		menu.enterLevel(0,false);
		
		player.resetState();
		
		int j = 0;
		
		// For each chapter j, every chapter table row whose first column equals j sets status 0,
		// progress 0 and fields 1 to 3. A later matching row overwrites an earlier one.
		while(j < chapterStates.length)
		{
			int k1 = 0;
			
			while(k1 <= (core.chapterTable.size() / 2) - 2)
			{
				int sc = GameUtil.readCell(core.chapterTable,k1,0,0,null,false);
				
				if(sc == j)
				{
					chapterStates[j][0] = 0;
					chapterStates[j][1] = (byte)GameUtil.readCell(core.chapterTable,k1,1,0,null,false);
					chapterStates[j][2] = (byte)GameUtil.readCell(core.chapterTable,k1,2,0,null,false);
					chapterStates[j][3] = (byte)GameUtil.readCell(core.chapterTable,k1,3,0,null,false);
					chapterStates[j][4] = 0;
				}
				
				k1++;
			}
			
			j++;
		}
		
		j = 0;
		
		while(j < core.counters.length)
		{
			core.counters[j] = 0;
			j++;
		}
		
		// The counters for categories 0 to 6 restart at 0. Category 7 is recomputed just below
		// from hitCount, which keeps its value.
		monsterKills = 0;
		dragonKills = 0;
		bossKills = 0;
		guardKills = 0;
		potionUses = 0;
		
		for(j = 0; j < 8; j++)
		{
			bestRanks[j] = 0;
			
			for(int k1 = 0; k1 < 2; k1++)
			{
				ranks[j][k1] = 0;
			}
		}
		
		// ranks[7][1] is 0 at this point, so the category 7 refresh sets the rank without touching
		// player stats.
		refreshRank(7,false);
		
		player.difficulty = 0;
		core.setSelection(9,9);
		core.setRunning(true);
		
		ActionController.flipped = false;
		
		// A Purchase loader runs its load once and is then released.
		core.loader = new Purchase(this);
		core.loader.load();
		core.loader = null;
		
		return true;
	}
	
	/**
	 * Creates the script runner and action controller, binds the stage loader to this stage, and
	 * rewinds the cutscene cursor.
	 */
	final void initSubsystems()
	{
		menu = new ScriptRunner(this);
		combat = new ActionController(this);
		
		StageLoader.obtain(core,this);
		
		dialogLine = 0;
		dialogPage = 0;
		dialogChar = 0;
	}
	
	/**
	 * Asks for confirmation. On yes, runs the level 3 scripts and unit triggers, hands the stage
	 * back to core, drops the view and player, and returns to the menu. Returns false if declined.
	 */
	final boolean tryExit()
	{
		if(MessageBox.getInstance(this).confirm(core.getText(6,-1),0))
		{
			menu.enterLevel(3,false);
			menu.enterLevel(3,true);
			
			notifyEntitiesAt(3,0);
			core.leaveStage(this);
			if(hud != null)
			{
				hud = null;
			}
			
			MessageBox.getInstance(this).close();
			player = null;
			core.returnToMenu();
			System.gc();
			
			return true;
		}
		return false;
	}
	
	/**
	 * Absolute value of a random int, reduced modulo bound when bound is positive. A bound of 0 or
	 * less returns the unreduced value.
	 */
	protected final int randomInt(int bound)
	{
		int i = Math.abs(rng.nextInt());
		
		if(bound > 0)
		{
			i %= bound;
		}
		
		return i;
	}
	
	/**
	 * Draws one frame. Cutscene scenes draw only the current picture line, their captions and a
	 * corner label. Otherwise the map, markers, units, HUD and effects are drawn when dirty bit
	 * value 1 or 2 is set, and any open overlay is painted on top. dirtyFlags is cleared only when
	 * no overlay is open, so the map is redrawn every frame beneath an overlay.
	 */
	final void render(Graphics pen)
	{
		// Nothing is drawn while a reset is pending; update clears it first.
		if(pendingReset)
		{
			return;
		}
		
		if(mode == 3 || mode == 4 || mode == 5 || mode == 49 || mode == 50)
		{
			if(dialogLine < core.frames[tileSetIds[0][0]].length)
			{
				pen.setColor(0x000000);
				
				pen.fillRect(0,0,GameUtil.screenWidth,GameUtil.screenHeight);
				
				if(dialogLine >= 0)
				{
					
					int txy = 0;
					
					core.drawSprite(pen,core.frames[tileSetIds[0][0]][dialogLine],GameUtil.screenWidth / 2,GameUtil.screenHeight / 2,dialogChar,-1,null,GameUtil.screenWidth,GameUtil.screenHeight);
					
					pen.setColor(0x000000);
					
					// Scene 50 adds 75-pixel black bars at the top and bottom.
					if(mode == 50)
					{
						pen.fillRect(0,0,GameUtil.screenWidth,75);
						pen.fillRect(0,GameUtil.screenHeight - 75,GameUtil.screenWidth,75);
					}
					
					if(dialogLine < messages[0].length && ((dialogLine == 1 || dialogLine == 2) || dialogLine == 3 || dialogLine == 4))
					{
						String [] readable_hexes = GameUtil.split(messages[0][dialogLine],'\n');
						
						pen.setColor(0xffffff);
						
						if(readable_hexes.length > 1 && dialogPage < readable_hexes.length)
						{
							
							int i1 = 0;
							
							String [] readable_hexes_sub = GameUtil.wrapText(readable_hexes[dialogPage], GameUtil.screenWidth - 16, true, 0, true);
							
							while(i1 < readable_hexes_sub.length)
							{
								GameUtil.drawText(readable_hexes_sub[i1], GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(readable_hexes_sub[i1]) / 2,GameUtil.screenHeight - 2 - (GameUtil.screenHeight - 180) / 4 - readable_hexes_sub.length * 10 + i1 * 20, pen, 0, 3, 20, false,charCounter);
								
								i1++;
							}
						}
					}
					
					GameUtil.drawText("\u8DF3\u8FC7", GameUtil.screenWidth - 1, GameUtil.screenHeight - 1, pen, 0, 1, 40,true,10);
				}
				else
				{
					pen.setColor(0xffffff);
					pen.fillRect(0,0, GameUtil.screenWidth, GameUtil.screenHeight);
				}
				
			}
			
			return;
		}
		
		if((dirtyFlags & 3) != 0)
		{
			if(!drawn)
			{
				if(hud != null)
				{
					pen.setColor(0x000000);
					pen.fillRect(0,0,GameUtil.screenWidth,GameUtil.screenHeight);
					hud.applyShake(pen);
					
					if(!hud.drawFlash(pen))
					{
						if(!hud.drawBlackout(pen))
						{
							// The picture scene and scenes 2 and 48 draw the full-scene picture
							// from tileSetIds[1][3] at the camera offset instead of the tiled
							// view. Bit value 1 is kept set so the picture is redrawn next frame.
							if(pictureScene == mode || mode == 2 || mode == 48)
							{
								short viewport_x = viewport[6];
								short viewport_y = viewport[7];
								
								core.drawSprite(pen,core.frames[tileSetIds[1][3]][0],viewport_x,viewport_y,0,-1,null,GameUtil.screenWidth,GameUtil.screenHeight);
								
								dirtyFlags |= 1;
							}
							else
							{
								hud.renderView(pen);
							}
						}
					}
					
					Object obj = null;
					
					int combat_idx = 0;
					while(combat_idx < combat.markers.size())
					{
						Object combat_obj = combat.markers.elementAt(combat_idx);
						
						short[] short_arr = (short[])combat_obj;
						
						int spr_key = 0;
						
						// Marker kind 4 uses icon 20, kind 5 the goods table's icon column, and
						// any other kind the item table's; table icons are 1-based, hence the -1.
						// The icon is drawn 8 pixels up and left of the marker point, shifted by
						// the camera offset.
						if(short_arr[3] == 4 || short_arr[3] == 5)
						{
							if(short_arr[3] == 4)
							{
								spr_key = 20;
							}
							else
							{
								spr_key = (byte)(GameUtil.readCell(core.goodsTable, short_arr[0], 2, 0, null, false) - 1);
							}
						}
						else
						{
							spr_key = (byte)(GameUtil.readCell(core.itemTable, short_arr[0], 1, 0, null, false) - 1);
						}
						
						int short1 = (int) short_arr[1];
						int short2 = (int) short_arr[2];
						
						
						core.drawSprite(pen,core.iconSheet,short1 + (int)viewport[6] - 8,short2 + (int)viewport[7] - 8,9,(int)spr_key,viewBounds);
						
						combat_idx++;
					}
					
					hud.drawWorld(pen);
					
					if(hud.flashTime > 0)
					{
						hud.flashTime--;
					}
					
					// Translates back by the shake amount so the HUD below is drawn at fixed
					// positions.
					if(hud.shakeTime > 0)
					{
						pen.translate(-hud.shakeX,-hud.shakeY);
					}
					
					player.paintHud(pen);
					
					if(player.overlayTimer > 0 && !cutscene)
					{
						core.drawSprite(pen,core.iconSheet,GameUtil.screenWidth / 2,GameUtil.screenHeight / 2,19,-1,null);
					}
					
					hud.drawLetterbox(pen);
				}
			}
		}
		
		if(BaseScreen.current != -1)
		{
			if(overlays != null && overlays.size() != 0)
			{
				drawn = false;
				
				switch(BaseScreen.current)
				{
					case 0:
					{
						((BattleScreen)overlays.elementAt(0)).paint(pen);
						break;
					}
					
					case 1:
					{
						((ShopScreen)overlays.elementAt(0)).paint(pen);
						break;
					}
					
					case 2:
					{
						((ChatScreen)overlays.elementAt(0)).paint(pen);
						break;
					}
					
					case 4:
					{
						((GameScreen)overlays.elementAt(0)).paint(pen);
						break;
					}
					
					case 3:
					{
						((RankScreen)overlays.elementAt(0)).paint(pen);
						break;
					}
					
					case 5:
					{
						((LevelScreen)overlays.elementAt(0)).paint(pen);
						break;
					}
					
					case 6:
					{
						((HelpScreen)overlays.elementAt(0)).paint(pen);
						break;
					}
					
					case 7:
					{
						((ShopScreen2)overlays.elementAt(0)).paint(pen);
						break;
					}
					
					case 8:
					{
						((PlayerScreen)overlays.elementAt(0)).paint(pen);
						break;
					}
					
					case 10:
					{
						((ProductPanel)overlays.elementAt(0)).drawPanel(pen);
						break;
					}
					
				}
			}
			
			return;
		}
		
		dirtyFlags = 0;
	}
	
	/**
	 * Reads or writes one byte of a scene's progress array; a negative scene means the current one
	 * from statValue slot 2. Returns 7 for a scene never entered or an index out of range, 0 after
	 * a write, and the stored byte otherwise.
	 */
	final byte cellValue(int sc,int index,int val,boolean set)
	{
		if(sc < 0)
		{
			sc = statValue(2,0,false);
		}
		
		byte[] cells = progressFlags[sc];
		
		if(cells == null)
		{
			return 7;
		}
		
		if(index < 0 || index >= cells.length)
		{
			return 7;
		}
		
		if(cells == null)
		{
			return 0;
		}
		
		if(set)
		{
			cells[index] = (byte)val;
			return 0;
		}
		else
		{
			return (byte)cells[index];
		}
	}
	
	// slots below 4 are packed as bytes in packedCounters[1], the others as shorts in packedCounters[2]
	final int statValue(int slot,int value,boolean writing)
	{
		// Byte slot n occupies bits 8n to 8n+7. Writing 15 to slot 0 clears bits 0 to 7 and ORs in
		// 15; reading slot 2 returns (packedCounters[1] >> 16) & 255. The value is not masked
		// before the OR, so byte slots take values from 0 to 255 or neighbouring slots change.
		int result = 0;
		
		if(writing)
		{
			if(slot < 4)
			{
				int slot_shift = slot << 3;
				
				packedCounters[1] &= ~(255 << slot_shift);
				packedCounters[1] |= value << slot_shift;
			}
			else
			{
				int slot_shift = slot << 4;
				
				packedCounters[2] &= ~(65535 << slot_shift);
				packedCounters[2] |= value << slot_shift;
			}
		}
		else
		{
			if(slot < 4)
			{
				result = packedCounters[1] >> (slot << 3) & 255;
			}
			else
			{
				result = packedCounters[2] >> (slot << 4) & 65535;
			}
		}
		
		return result;
	}
	
	/**
	 * For a trophy, the rank is byte 2 of the first inventory entry whose byte 0 equals id, or 0
	 * if there is none. With count_kills, one is added when id + 1 equals any of player.state[14]
	 * to state[19]. Otherwise the rank is column 2 of itemCounts[id].
	 */
	final byte getRank(int id, boolean is_trophy, boolean count_kills)
	{
		int rank = 0;
		
		if(is_trophy)
		{
			int i = 0;
			int j = player.inventory.size();
			
			byte[] cur = null;
			
			while(i < j)
			{
				cur = (byte[]) player.inventory.elementAt(i);
				
				if(id == cur[0])
				{
					rank = (int)cur[2];
					break;
				}
				
				i++;
			}
			
			if(count_kills)
			{
				i = 0;
				
				while(i < 6)
				{
					if(id == player.state[14+i] - 1)
					{
						return (byte)(rank+1);
					}
					
					i++;
				}
			}
		}
		else
		{
			rank = player.itemCounts[id][2];
		}
		
		return (byte)rank;
	}
	
	/**
	 * Ids are 1-based: 0 or below gives -1, otherwise column 6 of item table row id - 1.
	 */
	final byte getSetId(short id)
	{
		if(id <= 0)
		{
			return -1;
		}
		
		id--;
		
		byte price = (byte)GameUtil.readCell(core.itemTable,id,6,0,null,false);
		
		return price;
	}
	
	/**
	 * A running chapter (status 1) whose progress has reached its target becomes completed (status
	 * 2).
	 */
	final void checkChapter(int idx)
	{
		if(chapterStates[idx][0] == 1 && chapterStates[idx][4] >= chapterStates[idx][3])
		{
			chapterStates[idx][0] = 2;
			
			if(notice == 0)
			{
				notice = 9;
			}
		}
	}
	
	/**
	 * The tables are eight groups of six, so category 3 at rank 2 reads index 20.
	 */
	final String getTitle(int category)
	{
		int name_idx = 0;
		
		name_idx += category*6;
		
		name_idx += ranks[category][0];
		
		return titleNames[name_idx];
	}
	
	/**
	 * Reads the entry one rank above the current one, in the same group.
	 */
	final String getNextTitle(int category)
	{
		int name_idx = 0;
		
		name_idx += category*6;
		
		name_idx += ranks[category][0] + 1;
		
		return titleNames[name_idx];
	}
	
	final String getEffect(int category)
	{
		int name_idx = 0;
		
		name_idx += category*6;
		
		name_idx += ranks[category][0];
		
		return effectTexts[name_idx];
	}
	
	final String getNextEffect(int category)
	{
		int name_idx = 0;
		
		name_idx += category*6;
		
		name_idx += ranks[category][0] + 1;
		
		return effectTexts[name_idx];
	}
	
	final String getAchievement(int category)
	{
		int name_idx = 0;
		
		name_idx += category*6;
		
		name_idx += ranks[category][0];
		
		return achievementTexts[name_idx];
	}
	
	/**
	 * Recomputes one category's rank from its counter against five rising thresholds. For dragons
	 * these are 10, 30, 50, 100 and 200, so 75 dragons give rank 3. A counter below the first
	 * threshold leaves the stored rank unchanged. A rank above bestRanks updates it and, with
	 * do_notice, shows the new title.
	 */
	final void refreshRank(int category, boolean do_notice)
	{
		int rank_level = 0;
		
		switch(category)
		{
			case 0:
			{
				if(dragonKills >= 200)
				{
					ranks[category][0] = 5;
				}
				else
				{
					if(dragonKills >= 100)
					{
						ranks[category][0] = 4;
					}
					else
					{
						if(dragonKills >= 50)
						{
							ranks[category][0] = 3;
						}
						else
						{
							if(dragonKills >= 30)
							{
								ranks[category][0] = 2;
							}
							else
							{
								if(dragonKills >= 10)
								{
									ranks[category][0] = 1;
								}
							}
						}
					}
				}
				
				if(ranks[category][0] > bestRanks[category])
				{
					bestRanks[category] = ranks[category][0];
					
					if(do_notice)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("\u83B7\u5F97\u4FEE\u884C\uFF1A");
						sb.append(getTitle(category));
						String s1 = sb.toString();
						
						MessageBox.getInstance(this).show(s1,null,2);
					}
				}
				
				break;
			}
			
			case 1:
			{
				if(bossKills >= 20)
				{
					ranks[category][0] = 5;
				}
				else
				{
					if(bossKills >= 10)
					{
						ranks[category][0] = 4;
					}
					else
					{
						if(bossKills >= 6)
						{
							ranks[category][0] = 3;
						}
						else
						{
							if(bossKills >= 3)
							{
								ranks[category][0] = 2;
							}
							else
							{
								if(bossKills >= 2)
								{
									ranks[category][0] = 1;
								}
							}
						}
					}
				}
				
				if(ranks[category][0] > bestRanks[category])
				{
					bestRanks[category] = ranks[category][0];
					
					if(do_notice)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("\u83B7\u5F97\u4FEE\u884C\uFF1A");
						sb.append(getTitle(category));
						String s1 = sb.toString();
						
						MessageBox.getInstance(this).show(s1,null,2);
					}
				}
				
				break;
			}
			
			case 2:
			{
				if(guardKills >= 200)
				{
					ranks[category][0] = 5;
				}
				else
				{
					if(guardKills >= 100)
					{
						ranks[category][0] = 4;
					}
					else
					{
						if(guardKills >= 50)
						{
							ranks[category][0] = 3;
						}
						else
						{
							if(guardKills >= 30)
							{
								ranks[category][0] = 2;
							}
							else
							{
								if(guardKills >= 10)
								{
									ranks[category][0] = 1;
								}
							}
						}
					}
				}
				
				if(ranks[category][0] > bestRanks[category])
				{
					bestRanks[category] = ranks[category][0];
					
					if(do_notice)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("\u83B7\u5F97\u4FEE\u884C\uFF1A");
						sb.append(getTitle(category));
						String s1 = sb.toString();
						
						MessageBox.getInstance(this).show(s1,null,2);
					}
				}
				
				break;
			}
			
			// The gold rank only ever rises, so spending gold does not lower it.
			case 3:
			{
				if(player.gold >= 99999)
				{
					rank_level = 5;
				}
				else
				{
					if(player.gold >= 50000)
					{
						rank_level = 4;
					}
					else
					{
						if(player.gold >= 10000)
						{
							rank_level = 3;
						}
						else
						{
							if(player.gold >= 5000)
							{
								rank_level = 2;
							}
							else
							{
								if(player.gold >= 1000)
								{
									rank_level = 1;
								}
							}
						}
					}
				}
				
				if(rank_level > ranks[category][0])
				{
					ranks[category][0] = (byte)rank_level;
				}
				
				if(ranks[category][0] > bestRanks[category])
				{
					bestRanks[category] = ranks[category][0];
					
					if(do_notice)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("\u83B7\u5F97\u4FEE\u884C\uFF1A");
						sb.append(getTitle(category));
						String s1 = sb.toString();
						
						MessageBox.getInstance(this).show(s1,null,2);
					}
				}
				
				break;
			}
			
			case 4:
			{
				if(monsterKills >= 400)
				{
					ranks[category][0] = 5;
				}
				else
				{
					if(monsterKills >= 300)
					{
						ranks[category][0] = 4;
					}
					else
					{
						if(monsterKills >= 150)
						{
							ranks[category][0] = 3;
						}
						else
						{
							if(monsterKills >= 50)
							{
								ranks[category][0] = 2;
							}
							else
							{
								if(monsterKills >= 20)
								{
									ranks[category][0] = 1;
								}
							}
						}
					}
				}
				
				if(ranks[category][0] > bestRanks[category])
				{
					bestRanks[category] = ranks[category][0];
					
					if(do_notice)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("\u83B7\u5F97\u4FEE\u884C\uFF1A");
						sb.append(getTitle(category));
						String s1 = sb.toString();
						
						MessageBox.getInstance(this).show(s1,null,2);
					}
				}
				
				break;
			}
			
			case 5:
			{
				if(potionUses >= 90)
				{
					ranks[category][0] = 5;
				}
				else
				{
					if(potionUses >= 70)
					{
						ranks[category][0] = 4;
					}
					else
					{
						if(potionUses >= 50)
						{
							ranks[category][0] = 3;
						}
						else
						{
							if(potionUses >= 30)
							{
								ranks[category][0] = 2;
							}
							else
							{
								if(potionUses >= 10)
								{
									ranks[category][0] = 1;
								}
							}
						}
					}
				}
				
				if(ranks[category][0] > bestRanks[category])
				{
					bestRanks[category] = ranks[category][0];
					
					if(do_notice)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("\u83B7\u5F97\u4FEE\u884C\uFF1A");
						sb.append(getTitle(category));
						String s1 = sb.toString();
						
						MessageBox.getInstance(this).show(s1,null,2);
					}
				}
				
				break;
			}
			
			case 6:
			{
				if(player.state[5] >= 60)
				{
					ranks[category][0] = 5;
				}
				else
				{
					if(player.state[5] >= 40)
					{
						ranks[category][0] = 4;
					}
					else
					{
						if(player.state[5] >= 20)
						{
							ranks[category][0] = 3;
						}
						else
						{
							if(player.state[5] >= 10)
							{
								ranks[category][0] = 2;
							}
							else
							{
								if(player.state[5] >= 5)
								{
									ranks[category][0] = 1;
								}
							}
						}
					}
				}
				
				if(ranks[category][0] > bestRanks[category])
				{
					bestRanks[category] = ranks[category][0];
					
					if(do_notice)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("\u83B7\u5F97\u4FEE\u884C\uFF1A");
						sb.append(getTitle(category));
						String s1 = sb.toString();
						
						MessageBox.getInstance(this).show(s1,null,2);
					}
				}
				
				break;
			}
			
			// Category 7 follows hitCount at 4, 8, 12 and 16. While ranks[7][1] is 1, the old
			// rank's stat bonus is taken off before the new rank's is added. The first rank needs
			// 2 hits under altBilling, otherwise 1.
			case 7:
			{
				if(hitCount >= 16)
				{
					if(ranks[category][1] == 1)
					{
						applyRankBonus((int)ranks[category][0], -1);
						ranks[category][0] = 5;
						applyRankBonus((int)ranks[category][0], 1);
					}
					ranks[category][0] = 5;
				}
				else
				{
					if(hitCount >= 12)
					{
						if(ranks[category][1] == 1)
						{
							applyRankBonus((int)ranks[category][0], -1);
							ranks[category][0] = 4;
							applyRankBonus((int)ranks[category][0], 1);
						}
						ranks[category][0] = 4;
					}
					else
					{
						if(hitCount >= 8)
						{
							if(ranks[category][1] == 1)
							{
								applyRankBonus((int)ranks[category][0], -1);
								ranks[category][0] = 3;
								applyRankBonus((int)ranks[category][0], 1);
							}
							ranks[category][0] = 3;
						}
						else
						{
							if(hitCount >= 4)
							{
								if(ranks[category][1] == 1)
								{
									applyRankBonus((int)ranks[category][0], -1);
									ranks[category][0] = 2;
									applyRankBonus((int)ranks[category][0], 1);
								}
								ranks[category][0] = 2;
							}
							else
							{
								if(hitCount >= ((CatMID.altBilling)?2:1))
								{
									ranks[category][0] = 1;
								}
							}
						}
					}
				}
				
				if(ranks[category][0] > bestRanks[category])
				{
					bestRanks[category] = ranks[category][0];
					
					if(do_notice)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("\u83B7\u5F97\u4FEE\u884C\uFF1A");
						sb.append(getTitle(category));
						String s1 = sb.toString();
						
						MessageBox.getInstance(this).show(s1,null,2);
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Adds (sign 1) or removes (sign -1) a rank's stat bonus: attributes 7 and 9 always, attribute
	 * 8 from rank 4, plus maximum HP. Rank 3 with sign -1 takes away 30, 30 and 360. Rank 0 or a
	 * rank above 5 changes nothing.
	 */
	final void applyRankBonus(int rank,int sign)
	{
		switch(rank)
		{
			case 1:
			{
				player.attributes[7] += sign*2;
				player.attributes[9] += sign*2;
				player.hp[1] += sign*24;
				break;
			}
			
			case 2:
			{
				player.attributes[7] += sign*10;
				player.attributes[9] += sign*10;
				player.hp[1] += sign*120;
				break;
			}
			
			case 3:
			{
				player.attributes[7] += sign*30;
				player.attributes[9] += sign*30;
				player.hp[1] += sign*360;
				break;
			}
			
			case 4:
			{
				player.attributes[7] += sign*40;
				player.attributes[8] += sign*40;
				player.attributes[9] += sign*40;
				player.hp[1] += sign*480;
				break;
			}
			
			case 5:
			{
				player.attributes[7] += sign*70;
				player.attributes[8] += sign*70;
				player.attributes[9] += sign*70;
				player.hp[1] += sign*840;
				break;
			}
		}
	}
	
	/**
	 * Sends a purchase SMS using line message_id of core.texts[10] with its price placeholders
	 * filled. The port and number are chosen by message id and billing mode, and the stage
	 * loader's send result is returned.
	 */
	final boolean sendSms(int message_id,String message_target,int sms_count,int strategy)
	{
		// Truncating division: unitPrice 20 with sms_count 2 gives a total of 4.
		int total_price = Game.unitPrice * sms_count / 10;
		String price_text = Integer.toString(total_price);
		String[] hexes = GameUtil.split(core.texts[10],'\n');
		String message_text = hexes[message_id];
		
		// context-sensitive price and count
		if(message_id == 17)
		{
			// Message 17 swaps its count and price wording between the two billing modes. Under
			// altBilling it also appends core.timers[5] and 2 minus that value. Otherwise
			// sms_count is forced to 1.
			if(CatMID.altBilling)
			{
				message_text = replaceAll(message_text,"1\u6761","2\u6761");
				message_text = replaceAll(message_text,"[PRICE]","2");
				message_text += "\u60A8\u5DF2\u53D1\u9001";
				message_text += core.timers[5];
				message_text += "\u6761\u77ED\u4FE1\uFF0C\u8FD8\u9700\u53D1\u9001";
				message_text += (2 - core.timers[5]);
				message_text += "\u6761\u77ED\u4FE1\u3002";
			}
			else
			{
				message_text = replaceAll(message_text,"2\u6761","1\u6761");
				message_text = replaceAll(message_text,"[PRICE]","4");
				sms_count = 1;
			}
			
			message_text = replaceAll(message_text,"[TOTAL_PRICE]","4");
		}
		else
		{
			message_text = replaceAll(message_text,"[TOTAL_PRICE]",price_text);
			message_text = replaceAll(message_text,"[PRICE]",Game.formatPrice(false));
		}
		
		// build sms message fields
		
		StringBuffer sms_header_buf = new StringBuffer();
		
		if(Game.reportEnabled)
		{
			sms_header_buf.append(Game.reportPrefix);
			sms_header_buf.append("BY");
			sms_header_buf.append(Game.userId());
			sms_header_buf.append(" ");
			sms_header_buf.append(Game.channelId);
			sms_header_buf.append("060");
			sms_header_buf.append(Game.gameId);
			sms_header_buf.append(message_target);
		}
		
		String message_port = "0";
		String message_swap = "";
		
		// Port and number per message group. altBilling uses a fixed two-digit port code for each
		// group; otherwise groups use entries 0 to 3 of GameConfig.commands and numbers.
		switch(message_id)
		{
			case 14:
			case 15:
			case 16:
			case 0:
			case 1:
			case 4:
			case 12:
			case 13:
			{
				if(CatMID.altBilling)
				{
					message_port = "17";
				}
				else
				{
					message_port = GameConfig.commands[0];
					message_swap = GameConfig.numbers[0];
				}
				
				break;
			}
			
			case 2:
			case 3:
			{
				if(CatMID.altBilling)
				{
					message_port = "13";
				}
				else
				{
					message_port = GameConfig.commands[1];
					message_swap = GameConfig.numbers[1];
				}
				
				break;
			}
			
			case 5:
			{
				if(CatMID.altBilling)
				{
					message_port = "09";
				}
				else
				{
					message_port = GameConfig.commands[0];
					message_swap = GameConfig.numbers[0];
				}
				
				break;
			}
			
			case 7:
			{
				if(CatMID.altBilling)
				{
					message_port = "15";
				}
				else
				{
					message_port = GameConfig.commands[1];
					message_swap = GameConfig.numbers[1];
				}
				
				break;
			}
			
			case 9:
			case 8:
			{
				if(CatMID.altBilling)
				{
					message_port = "06";
				}
				else
				{
					message_port = GameConfig.commands[3];
					message_swap = GameConfig.numbers[3];
				}
				
				break;
			}
			
			case 10:
			{
				if(CatMID.altBilling)
				{
					message_port = "02";
				}
				else
				{
					message_port = GameConfig.commands[0];
					message_swap = GameConfig.numbers[0];
				}
				
				break;
			}
			
			case 11:
			{
				if(CatMID.altBilling)
				{
					message_port = "03";
				}
				else
				{
					message_port = GameConfig.commands[0];
					message_swap = GameConfig.numbers[0];
				}
				
				break;
			}
			
			case 6:
			case 17:
			{
				if(CatMID.altBilling)
				{
					message_port = "01";
				}
				else
				{
					message_port = GameConfig.commands[2];
					message_swap = GameConfig.numbers[2];
				}
				
				break;
			}
			
		}
		
		boolean ret = false;
		
		// Under altBilling, the space-separated fields, ending with feeCodes[message_id], become
		// the port argument, and the message goes to GameConfig.serviceNumber.
		if(CatMID.altBilling)
		{
			StringBuffer sms_vendor_buf = new StringBuffer();
			sms_vendor_buf.append(GameConfig.productCode);
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append("08");
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append("064");
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append("Z600");
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append(GameConfig.cpCode);
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append(GameConfig.appCode);
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append(GameConfig.serviceCode);
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append(GameConfig.channelCode);
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append(GameConfig.versionCode);
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append(message_port);
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append(GameConfig.feeCodes[message_id]);
			sms_vendor_buf.append(" ");
			sms_vendor_buf.append("Z600");
			message_port = sms_vendor_buf.toString();
			ret = StageLoader.obtain(core,this).send(0,GameConfig.serviceNumber,message_port,message_text,sms_count,strategy);
		}
		else
		{
			ret = StageLoader.obtain(core,this).send(0,message_swap,message_port,message_text,sms_count,strategy);
		}
		
		return ret;
	}
	
	/**
	 * Replaces each occurrence left to right without rescanning inserted text. "a[P]b[P]" with
	 * "[P]" replaced by "2" gives "a2b2".
	 */
	private static String replaceAll(String source, String oldString, String newString)
	{
		// Compares references, not text.
		if (oldString == newString) 
		{
			return source;
		}
		
		String output = "";
		
		String remaining_text = source;
		
		int index = remaining_text.indexOf(oldString);
		
		while (index >= 0) {
			output += remaining_text.substring(0, index) + newString;
			if ((index + oldString.length()) >= source.length()) {
				remaining_text = "";
				break;
			}
			remaining_text = remaining_text.substring(index + oldString.length());
			index = remaining_text.indexOf(oldString);
		}
		return output + remaining_text;
	}	
}
