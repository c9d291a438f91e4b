/*
 * Static controller for the map-walking mode, with all of its state held in static fields.
 * `enterStage` loads the map, music, NPCs, enemies, exit labels and boss assets. It also places
 * every team on one tile, centres the camera on `teams[0]` and may open a talk chosen from
 * `GameCanvasMain.storyStep`. Each frame, `update` checks enemy contact, then advances the map,
 * NPC proximity, the boss intro phases, the teams, the dialog and the particles. `paint` draws the
 * background, then the sprites row by row, then the overlays. `handleInput` routes keys by
 * `viewMode`: 0 means walking and `VIEW_TALK` means the dialog has the keys. `releaseStage` frees
 * what the next scene does not keep.
 */
import javax.microedition.lcdui.Graphics;

public class StageScene {
	/**
	 * One label per exit side, in the order up, down, left, right, as `loadExitNames` fills them.
	 * A null entry means that side has no exit, and `drawExitLabels` skips it.
	 */
	private static String[] exitNames = new String[4];
	public static MidiPlayer bgm;
	public static CachedImage questPosImage;
	public static Animation questPosAnim;
	public static CachedImage talkBubbleImage;
	public static Animation talkBubbleAnim;
	public static Animation goldAnim;
	public static Npc[] npcs;
	public StageScene self = this;

	/**
	 * Vertical margin that centres the 16-pixel-aligned view on screen and is added to every
	 * screen y. For example, a screen 330 high gives `clipHeight` 320 and an offset of (330-320)/2
	 * = 5.
	 */
	public static int scrollOffsetY;
	public static int clipHeight;
	/**
	 * Set from the entry tile only when the scene id is neither 5 nor 6, so those scenes keep the
	 * previous focus.
	 */
	public static int focusCol;
	public static int focusRow;
	/**
	 * Pixel centre of the next quest map's entry tile on the world map, computed as col*16+8. It
	 * is converted to screen space only when drawn.
	 */
	public static int questScreenX;
	public static int questScreenY;
	/**
	 * Nearest NPC in range, chosen by `updateNpcs`. It gets the talk bubble and is the NPC that
	 * key 2 talks to. It stays set until its bubble has played out.
	 */
	public static Npc talkingNpc;
	public static EnemyOnMap[] enemies;

	public static byte mapLevel;
	public static byte tacticLevel;
	/**
	 * 0 means walking, with soft keys and NPC/enemy interaction. `VIEW_TALK` hands update, paint
	 * and input to `TalkDialog`.
	 */
	public static byte viewMode;

	public static byte stageId;

	private static byte spawnCol;
	private static byte spawnRow;
	/**
	 * Both are reset on every map load. The threshold comes from `randomInRange(21, 29)`.
	 */
	private static byte stepCounter;
	private static byte encounterThreshold;

	private static CachedImage dirTriImage;
	private static CachedImage jianMuImage;
	private static CachedImage mapWorldImage;
	private static CachedImage tutTipImage;
	private static CachedImage bossImage;
	private static Animation bossAnim;

	/**
	 * Zero means no boss-intro timer is running. Phases 3 and 6 stamp it on their first update and
	 * compare against `flashDuration`.
	 */
	private static long flashStartTime;
	private static long flashDuration = 500L;
	/**
	 * Grows by 10 per update in boss phase 5. `fadeAlpha` drops by 10 per update in phase 7 and is
	 * used as the red component of the circle.
	 */
	private static int circleRadius;
	private static int fadeAlpha = 255;

	/**
	 * Passing -1 as the column makes the three-argument overload treat `id` as an index into
	 * `TileMap.markerPositions`, not as a row.
	 */
	public static void enterStage(byte stage, byte id){
		enterStage(stage, (byte)-1, id);
	}

	public static void enterStage(byte stage, byte targetCol, byte targetRow) {
		// The numbered `logMessage` calls mark progress through the load sequence, so a stall can
		// be matched to the step it reached.
		GameCanvasMain.onPause();
		StageScene.stageId = stage;
		GameCanvasMain.logMessage("0");
		SceneManager.tickRepaint();
		GameCanvasMain.logMessage("1");
		// The tutorial tip image is loaded once and kept across stages, since `releaseStage` does
		// not free it.
		if(tutTipImage==null){
			tutTipImage=CachedImage.load("tutTip.png",true);
		}

		GameCanvasMain.logMessage("2");
		// Must run after `stageId` is set, because it compares the new stage, and before
		// `loadExitNames`, which prints `tacticLevel` into one label.
		updateTacticLevel();

		GameCanvasMain.logMessage("3");
		// Stage 0 gets the strategy music, stage 9 gets the sad track and every other stage the
		// tactic music. `bgm` is only created when sound is on, and `releaseStage` makes the same
		// check before stopping it.
		if (GameCanvasMain.soundEnabled) {
			switch (stage) {
			case 0:
				bgm = new MidiPlayer("/strategyBGM.mid", "audio/midi", true, true);
				break;
			case 9:
				bgm = new MidiPlayer("/sad.mid", "audio/midi", true, true);
				break;
			default:
				bgm = new MidiPlayer("/tacticBGM.mid", "audio/midi", true, true);
			}
			bgm.play();
		}

		GameCanvasMain.logMessage("4");
		// In scene 6 the whole map setup is skipped and the current map, camera and sprites stay
		// as they are. `releaseStage` likewise leaves the map alone for scene type 6.
		if(SceneManager.sceneId!=6){
			TileMap.loadMap(stage,4);
		
			GameCanvasMain.logMessage("5");
			mapLevel=(byte)GameCanvasMain.tacticInfo.getInt("map"+stage+".level");
			// The world map (map 0) shows a quest marker. The key `step<storyStep>` gives the
			// target map id, and -1 leaves the previous marker coordinates untouched. For example,
			// an entry at column 5 gives x = 5*16+8 = 88.
			if(TileMap.mapId==0){
				GameCanvasMain.onResume();
				questPosAnim=new Animation("questPos.ani");
				questPosImage=CachedImage.load("questPos.png", true);
		
				int qm=GameCanvasMain.tacticInfo.getInt("step"+GameCanvasMain.storyStep);
				if(qm!=-1){
					questScreenX=(GameCanvasMain.tacticInfo.getIntArray("map"+qm+".enter"))[0]*16+8;
					questScreenY=(GameCanvasMain.tacticInfo.getIntArray("map"+qm+".enter"))[1]*16+8;
				}
			}
			GameCanvasMain.logMessage("6");
			loadNpcs();
			GameCanvasMain.logMessage("7");
			// A column of -1 means `targetRow` holds a marker index. The column must be read
			// before `targetRow` is overwritten with the marker's row, so these two lines cannot
			// swap order.
			if(targetCol==-1){
				targetCol=(byte)TileMap.markerPositions[targetRow][0];
				targetRow=(byte)TileMap.markerPositions[targetRow][1];
			}
			GameCanvasMain.logMessage("8");
			if(SceneManager.sceneId!=5&&SceneManager.sceneId!=6){
				focusCol=targetCol;
				focusRow=targetRow;
			}
			GameCanvasMain.logMessage("9");
			spawnCol=targetCol;
			spawnRow=targetRow;
			stepCounter=0;
			encounterThreshold=(byte)GameCanvasMain.randomInRange(21, 29);
		
			GameCanvasMain.logMessage("10");
			// Every team starts on the same entry tile, so the party's members appear stacked at
			// the entrance.
			for(int ti=0;ti<GameCanvasMain.teams.length;ti++){
				GameCanvasMain.teams[ti].setPosition(targetCol, targetRow,(byte)6);
			}
			GameCanvasMain.logMessage("11");
			// Both view sizes are rounded down to whole 16-pixel tiles, for example 250x330
			// becomes 240x320. The camera is then centred on `teams[0]`'s pixel position.
			int camW = ScreenMetrics.screenWidth / 16 * 16;
			clipHeight=ScreenMetrics.screenHeight / 16 * 16;
			scrollOffsetY=(ScreenMetrics.screenHeight-clipHeight)/2;
			TileMap.setCamera(GameCanvasMain.teams[0].pixelX-camW/2,
					GameCanvasMain.teams[0].pixelY-clipHeight/2,camW,clipHeight);
		
			GameCanvasMain.logMessage("12");
			// Talk data is reloaded for each map id, and the `step<n>.talk` lookups below read
			// from it.
			GameCanvasMain.talkInfo = new InfoFile("/story"+TileMap.mapId+".info");
			// Picks an opening talk from the story step. Step 1 uses fixed talks keyed by
			// `eventPhase`. Most other listed steps read `step<n>.talk` and some need a specific
			// map id. When a listed step's condition fails, `viewMode` is left as it was. Only
			// unlisted steps reset it to 0.
			switch(GameCanvasMain.storyStep){
			case 1:
				switch(GameCanvasMain.eventPhase){
				case 1:
					startTalk((byte)53);
					break;
				case 2:
					startTalk((byte)54);
					break;
				}
				break;
			case 3:
			case 7:
			case 8:
			case 9:
			case 14:
			case 15:
				startTalk((byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk"));
				break;
			case 4:
				if(TileMap.mapId==3){
					if(GameCanvasMain.tutorialStep>=10){
						byte talkId=(byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk");
						System.out.println("Init a talk when start tactic:"+talkId);
						// The talk id was already read with step 4, so advancing to 5 here does
						// not change which talk opens. Case 11 does the same, moving from 11 to 12
						// on map 8.
						GameCanvasMain.storyStep=5;
						startTalk(talkId);
					}	
				}
				break;
			case 11:
				if(TileMap.mapId==8){
					byte talkId=(byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk");
					System.out.println("Init a talk when start tactic:"+talkId);
					GameCanvasMain.storyStep=12;
					startTalk(talkId);
				}	
				break;
			case 12:
				if(TileMap.mapId==9){
					byte talkId=(byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk");
					System.out.println("Init a talk when start tactic:"+talkId);
					startTalk(talkId);
				}	
				break;
			case 16:
				if(TileMap.mapId==10){
					startTalk((byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk"));
				}
				break;
			case 17:
				if(TileMap.mapId==14){
					startTalk((byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk"));
				}
				break;
			case 18:
				if(TileMap.mapId==16){
					startTalk((byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk"));
				}
				break;
			case 20:
				if(TileMap.mapId==19){
					startTalk((byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk"));
				}
				break;
			case 21:
				if(TileMap.mapId==22){
					startTalk((byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk"));
				}
				break;
			case 23:
				if(TileMap.mapId==27){
					startTalk((byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk"));
				}
				break;
			case 24:
				startTalk((byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk"));
				break;
			default:
				viewMode = 0;
				break;
			}
			GameCanvasMain.logMessage("13");
			playMapEffect();
			GameCanvasMain.logMessage("14");
			loadExitNames();
			GameCanvasMain.logMessage("15");
		
			unlockTown();
			GameCanvasMain.logMessage("16");
			// Runs after `loadMap` because the enemy count and positions depend on the map's size
			// and walkability.
			spawnEnemies();
			GameCanvasMain.logMessage("17");
			//load boss
			loadBoss();
			GameCanvasMain.logMessage("18");
		
			if (StageScene.goldAnim == null) {
				StageScene.goldAnim = new Animation("/gold.ani");
			}
			GameCanvasMain.logMessage("19");
			SceneManager.tickRepaint();
			if (GameCanvasMain.skillInfo == null) {
				GameCanvasMain.skillInfo = new InfoFile("/skill.info");
			}
			GameCanvasMain.logMessage("20");
			// Entering a real map while the scene id is 7 saves the game to the current slot.
			if (SceneManager.sceneId == 7&&TileMap.mapId!=-1) {
				GameCanvasMain.saveGameRecord(GameCanvasMain.saveSlot);
			}
			GameCanvasMain.logMessage("21");
		}
		SceneManager.tickRepaint();
	}
	/**
	 * Boss assets are loaded only for stage 36 and kept once loaded. `drawBossEffect` and
	 * `updateBossPhase` draw and tick them.
	 */
	private static void loadBoss(){
		if(stageId==36){
			if(bossAnim==null){
				bossAnim=new Animation("/bosszhanli.ani");
			}
			if(bossImage==null){
				bossImage=CachedImage.load("eSanzuwu.png", true);
			}
		}
	}
	/**
	 * Enemies spawn only on maps with a positive level and a positive first `tileLinks` entry, and
	 * not in scenes 5 or 6. Otherwise `enemies` keeps whatever it held before.
	 */
	private static void spawnEnemies(){
		if(TileMap.mapLevel>0&&TileMap.tileLinks[TileMap.mapId][0]>0
				&&SceneManager.sceneId!=5
				&&SceneManager.sceneId!=6){
			// Density per 100 tiles, with integer division. For example, 3 per hundred on a 20x15
			// map gives 3*300/100 = 9, and a small product truncates to 0, which gives an empty
			// array.
			int count=GameCanvasMain.tacticInfo.getInt("enemyPerSquare")*TileMap.mapWidth*TileMap.mapHeight/100;
			enemies=new EnemyOnMap[count];
			int[] eCols=new int[count];
			int[] eRows=new int[count];
			int col=0;
			int row=0;
			for(int i=0;i<count;i++){
				do{
					col=Draw.randomExcluding(0, TileMap.mapWidth-1, eCols);
					row=Draw.randomExcluding(0, TileMap.mapHeight-1, eRows);
				}while(!TileMap.isWalkable(col*16, row*16));
				enemies[i]=new EnemyOnMap(col, row);
				eCols[i]=col;
				eRows[i]=row;
			}
		}
	}
	/**
	 * Only in scene 7. Moving from arg 32 into stage 33 resets the level to the party leader's
	 * level. Moving between two of stages 33–35 adds one. For example, leader level 10: going
	 * 32→33 sets 10, with no increment because 32 is outside the set, and then 33→34 gives 11.
	 */
	private static void updateTacticLevel(){
		if(SceneManager.sceneId==7){
			if(SceneManager.sceneArg1==32&&stageId==33){
				tacticLevel=GameCanvasMain.teams[0].level;
			}
			int state=0;
			switch(SceneManager.sceneArg1){
			case 33:
			case 34:
			case 35:
				state=1;break;
			}
			int targetState=0;
			switch(StageScene.stageId){
			case 33:
			case 34:
			case 35:
				targetState=1;break;
			}
			if(state!=0&&targetState!=0){
				tacticLevel++;
			}
		}
	}
	/**
	 * Each of maps 1, 12, 20 and 23 sets its own town flag, indices 0 to 3. Re-entering sets the
	 * same flag again, and other maps change nothing.
	 */
	public static void unlockTown(){
		if(TileMap.mapId==1){
			GameCanvasMain.townFlags.set(0, 1);
		}else if(TileMap.mapId==12){
			GameCanvasMain.townFlags.set(1, 1);
		}else if(TileMap.mapId==20){
			GameCanvasMain.townFlags.set(2, 1);
		}else if(TileMap.mapId==23){
			GameCanvasMain.townFlags.set(3, 1);
		}
	}
	/**
	 * Once `viewMode` is `VIEW_TALK`, `update`, `paint` and `handleInput` all route to
	 * `TalkDialog`, which stops NPC interaction and enemy contact.
	 */
	public static void startTalk(byte talkId){
		TalkDialog.start(talkId);
		viewMode=VIEW_TALK;
	}
	
	/**
	 * Each side's key `map<id>.<side>` gives an int array. More than one id with a first id not -1
	 * labels the exit with map 0's name. A single id labels it with that map's name. A first id of
	 * -1 leaves the side null, so it gets no label.
	 */
	private static void loadExitNames(){
		StageScene.exitNames=new String[4];
		String[] exitKeys=new String[]{"up","down","left","right"};
		for(int i=0;i<4;i++){
			int[] linkIds=GameCanvasMain.tacticInfo.getIntArray("map"+TileMap.mapId+"."+exitKeys[i]);
			if (linkIds.length>1&&linkIds[0]!=-1){
				StageScene.exitNames[i] = GameCanvasMain.tacticInfo.getString("map0.name");
			} else if(linkIds[0]!=-1){
				StageScene.exitNames[i] = GameCanvasMain.tacticInfo.getString("map"+linkIds[0]+".name");
				// In stages 33–35, an exit to the map with this exact name shows the next level.
				// For example, `tacticLevel` 4 appends "(Lv.5)".
				switch(StageScene.stageId){
				case 33:
				case 34:
				case 35:
					if(StageScene.exitNames[i].equals("试炼窟")){
						StageScene.exitNames[i] += "(Lv."+(tacticLevel+1)+")";
					}
					break;
				}
				System.out.println(i+":"+StageScene.exitNames[i]);
			}
		}
	}
	/**
	 * NPCs are counted by probing `npc0.name`, `npc1.name` and so on until the first missing name.
	 * They are created once for all maps and never rebuilt here. `updateNpcs` filters them by
	 * `mapId`.
	 */
	private static void loadNpcs() {
		if (npcs == null) {
			int npcCount = 0;
			while (GameCanvasMain.tacticInfo
					.getString("npc" + npcCount + ".name") != null) {
				npcCount++;
			}
			npcs = new Npc[npcCount];
			for (int i = 0; i < npcs.length; i++)
				npcs[i] = new Npc(i);
		}
		if (talkBubbleAnim == null) {
			talkBubbleAnim = new Animation("talkBubble.ani");
		}
		if (talkBubbleImage == null) {
			talkBubbleImage = CachedImage.load("talkBubble.png", true);
		}
	}
	/**
	 * Chooses a particle preset by map id. Maps 0 and -1, and any unlisted map, get none. Map 9
	 * switches preset once `storyStep` reaches 14. Nothing starts when particles are off.
	 */
	private static void playMapEffect(){
		if(ScreenMetrics.particlesOn){
			switch (TileMap.mapId) {
			case 2:
			case 10:
			case 1:
				ParticleEffect.start(5, 500, true,true,
						0,0,TileMap.mapPixelWidth*2,
						0,0,0, TileMap.mapPixelWidth, TileMap.mapPixelHeight);
				break;
			case 22:
				ParticleEffect.start(6, 75, true,false,
						ScreenMetrics.screenWidth,0,0,
						ScreenMetrics.screenHeight,0,0,
						ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
				break;
			case 23:
				ParticleEffect.start(6, 75, true,false,
						ScreenMetrics.screenWidth,0,0,
						ScreenMetrics.screenHeight,0,0,
						ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
				break;
			case 19:
			case 15:
			case 21:
			case 13:
			case 12:
			case 20:
				ParticleEffect.start(1,100,true,true,
						0,0,TileMap.mapPixelWidth*2,
						0,0,0, TileMap.mapPixelWidth, TileMap.mapPixelHeight);
				break;
			case 14:  
			case 11:
				ParticleEffect.start(2, 150, true,false,
						0,0,ScreenMetrics.screenWidth*3/2,
						0,0,0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
				break;
			case 9:
				if (GameCanvasMain.storyStep < 14) {
					ParticleEffect.start(3, 200, true,true,
							0,TileMap.mapPixelHeight,TileMap.mapPixelWidth,
							0,0,0,TileMap.mapPixelWidth,TileMap.mapPixelHeight);
				}else{
					ParticleEffect.start(2, 150,true,false,
							0,0,ScreenMetrics.screenWidth*3/2,
							0,0,0, ScreenMetrics.screenWidth,ScreenMetrics.screenHeight);
				}break;
			case 0:case -1:
				break;
			}
		}
	}
	/**
	 * Frees the map-36 backdrop and stops the music. Enemies survive when the next scene type is 5
	 * or 6, and the map and particles survive only for type 6, matching the state `enterStage`
	 * reuses.
	 */
	public static void releaseStage() {
		GameCanvasMain.onPause();
		if(jianMuImage!=null){
			jianMuImage=CachedImage.releaseImage(jianMuImage);
		}
		if(SceneManager.sceneType!=5&&SceneManager.sceneType!=6){
			enemies=null;	
		}
		
		if (GameCanvasMain.soundEnabled) {
			if(StageScene.bgm!=null){
				StageScene.bgm.stop();
				StageScene.bgm=null;
			}
		}
		if(SceneManager.sceneType!=6){
			TileMap.reset();
			ParticleEffect.reset();
		}
	}
	final public static byte VIEW_TALK=1;
	private static void drawBackground(Graphics g){
		int SCR_W=ScreenMetrics.screenWidth;
		int SCR_H=ScreenMetrics.screenHeight;
		// Horizontal margin left when the screen width is not a multiple of 16. For example, 250 %
		// 16 = 10, halved to 5.
		int ex=SCR_W%16/2;
		// Map 36 draws a fixed full-screen image, the world map scrolls one large image by the
		// camera, and other maps draw tiles.
		if(TileMap.mapId==36){
			if(jianMuImage==null){
				jianMuImage=CachedImage.load("jianMu.png", true);
			}
			jianMuImage.drawRegionClipped(g, 0, 0, 0, 0, 0, 0, SCR_W, SCR_H);
		}else{
			if(TileMap.mapId==0){
				if(mapWorldImage==null){
					mapWorldImage=CachedImage.load("mapWorld.png",true);
				}
				mapWorldImage.drawRegionClipped(g, ex-TileMap.cameraX, -TileMap.cameraY, 0, 0, 0, 0, SCR_W, SCR_H);
			}else{
				if(ScreenMetrics.fullScreen){
					TileMap.drawBackground(g,ex,scrollOffsetY);
				}else{
					// Draws one extra tile on every side, starting 16 pixels up and left with 32
					// more pixels in width and height, so tiles only partly in view at the edges
					// are still covered.
					TileMap.drawTiles(g, 0, 
							TileMap.cameraX-16, 
							TileMap.cameraY-16, 
							SCR_W+16*2, SCR_H+16*2,
							-16, -16);
				}
			}
		}
	}
	public static void paint(Graphics g) {
		int SCR_W=ScreenMetrics.screenWidth;
		int SCR_H=ScreenMetrics.screenHeight;

		// The screen is cleared to black first, so any area the background leaves uncovered stays
		// black.
		g.setClip(0,0,SCR_W,SCR_H);
		g.setColor(0);
		g.fillRect(0, 0, SCR_W, SCR_H);
		
		drawBackground(g);
		if (GameCanvasMain.storyStep == 1 || GameCanvasMain.storyStep == 2
				||
				(viewMode==VIEW_TALK&&
				 (TalkDialog.talkType==11||
				  TalkDialog.talkType==22||
				  TalkDialog.talkType==31))) {
			// Blanks the background again for story steps 1 and 2 and for talk types 11, 22 and
			// 31. Story step 1 before event phase 8 keeps the background visible.
			if(!(GameCanvasMain.storyStep == 1&&GameCanvasMain.eventPhase <8)){
				g.setClip(0,0,SCR_W,SCR_H);
				g.setColor(0);
				g.fillRect(0,0,SCR_W,SCR_H);
			}
		}
		// Sprites are skipped when there is no map, and on stage 36 once the boss intro reaches
		// phase 8.
		if(TileMap.mapId!=-1&&(stageId!=36||GameCanvasMain.eventPhase <8)){
			// Rows are painted from top to bottom so that objects lower on screen overlap those
			// above. Within a row, NPCs are drawn first, then teams in reverse so `teams[0]` lands
			// on top, then enemies.
			for(int zOrder=0;zOrder<TileMap.mapHeight;zOrder++){
				for(int t=0;t<npcs.length;t++){
					if(npcs[t].tileY==zOrder){
						npcs[t].draw(g);
					}
				}
				
				for(int k=GameCanvasMain.teams.length-1;k>=0;k--){
					if(GameCanvasMain.teams[k].tileY==zOrder){
						GameCanvasMain.teams[k].drawTactic(g);
					}
				}
				if(enemies!=null){
					for(int k=enemies.length-1;k>=0;k--){
						if(enemies[k].tileY==zOrder){
							enemies[k].draw(g);
						}
					}
				}
			}
		}
		drawBossEffect(g);

		if(ScreenMetrics.particlesOn&&TileMap.mapId!=0&&TileMap.mapId!=-1){
			ParticleEffect.paint(g);
		}
		drawQuestMarker(g);
		drawExitLabels(g);
		drawTaskMarker(g);
		if (talkingNpc != null) {
			// The bubble sits 30 pixels above the NPC's tile centre. For example, `tileX` 4 gives
			// 4*16+8 = 72 minus `cameraX`.
			int exn=talkingNpc.tileX * 16 + 8 -
					TileMap.cameraX;
			int eyn=talkingNpc.tileY * 16 + 8 -
					TileMap.cameraY-30+scrollOffsetY;
			talkBubbleAnim.drawAt(g, talkBubbleImage.getImage(), exn, eyn);
		}
		// Soft keys appear only in walking mode. The talk view draws the dialog over everything
		// else.
		switch(viewMode){
		case 0:
			GameCanvasMain.drawBottomSoftKey(g);
			break;
		case VIEW_TALK:
			TalkDialog.render(g);
			break;
		}
	}
	/**
	 * Drawn only on stage 36, at fixed screen pixels because both offsets are 0 and the camera is
	 * ignored. Phases 1–6 show the boss image centred at (120,28) with two copies of the animation
	 * at x 88 and 152. Phases 5–7 add a red disc of `circleRadius` centred on the boss, and phase
	 * 7 shows the disc alone. Other phases draw nothing.
	 */
	private static void drawBossEffect(Graphics g){
		int xOffset=0;
		int yOffset=0;
		if(stageId==36){
			g.setClip(0,0,ScreenMetrics.screenWidth,ScreenMetrics.screenHeight);
			switch(GameCanvasMain.eventPhase){
			case 1:
			case 2:
			case 3:
				bossImage.drawAt(g, xOffset+120, yOffset+28, Graphics.HCENTER|Graphics.VCENTER);
				bossAnim.drawAt(g, null,xOffset+88,yOffset+110);
				bossAnim.drawAt(g, null,xOffset+152,yOffset+110);
				break;
			case 4:
				bossImage.drawAt(g, xOffset+120, yOffset+28, Graphics.HCENTER|Graphics.VCENTER);
				bossAnim.drawAt(g, null,xOffset+88,yOffset+110);
				bossAnim.drawAt(g, null,xOffset+152,yOffset+110);
				break;
			case 5:
			case 6:
				bossImage.drawAt(g, xOffset+120, yOffset+28, Graphics.HCENTER|Graphics.VCENTER);
				bossAnim.drawAt(g, null,xOffset+88,yOffset+110);
				bossAnim.drawAt(g, null,xOffset+152,yOffset+110);

				g.setClip(0,0,ScreenMetrics.screenWidth,ScreenMetrics.screenHeight);
				g.setColor(fadeAlpha, 0, 0);
				g.fillArc(xOffset+120 - circleRadius,yOffset+28-circleRadius,circleRadius*2,circleRadius*2, 0, 360);
			    break;
			case 7:
				g.setClip(0,0,ScreenMetrics.screenWidth,ScreenMetrics.screenHeight);
				g.setColor(fadeAlpha, 0, 0);
				g.fillArc(xOffset+120 - circleRadius,yOffset+28-circleRadius,circleRadius*2,circleRadius*2, 0, 360);
			    break;
			}
		}
	}
	/**
	 * `questScreenX`/`questScreenY` are map pixels, so the camera is subtracted and the vertical
	 * margin added.
	 */
	private static void drawQuestMarker(Graphics g){
		if(TileMap.mapId==0){
			questPosAnim.drawAt(g, questPosImage.getImage(), questScreenX-TileMap.cameraX, 
					questScreenY-TileMap.cameraY+scrollOffsetY);
		}
	}
	/**
	 * `dirTri` holds frames 7 pixels wide side by side. The 7x7 clip around (x,y) and a left shift
	 * of `dir*7` expose frame `dir`. For example, `dir` 2 draws the image at x-17, showing columns
	 * 14 to 20. The narrow clip is left in place on return.
	 */
	public static void drawDirectionArrow(Graphics g, int x, int y, int dir){
		g.setClip(x-3,y-3,7,7);
		if(dirTriImage==null){
			dirTriImage=CachedImage.load("/dirTri.png", true);
		}
		g.drawImage(dirTriImage.getImage(),x-3-dir*7,y-3,0);
	}
	/**
	 * Each exit's point is its centre tile in map pixels. It is normally hidden while that point
	 * is inside the view. In stages 33–35 it is always drawn, clamped to the edge facing the exit.
	 */
	private static void drawExitLabels(Graphics g) {
		int stringLength=0;
		int anchor=Graphics.LEFT;
		boolean needDraw=false;
		for (int i = 0; i < 4; i++) {
			if (exitNames[i] == null||TileMap.centerPositions==null)
				continue;
			
			stringLength = GameCanvasMain.font
					.stringWidth(exitNames[i]);

			int indicatorX = TileMap.centerPositions[i][0]
					* 16 + 8;
			int indicatorY = TileMap.centerPositions[i][1]
					* 16 + 8;
			needDraw=true;
			switch(StageScene.stageId){
			case 33:case 34:case 35:
				break;
			default:
				if(indicatorX>TileMap.cameraX
						&&indicatorX<TileMap.cameraX+TileMap.viewWidth
						&&indicatorY>TileMap.cameraY
						&&indicatorY<TileMap.cameraY+TileMap.viewHeight){
					needDraw=false;
				}
			}
			int dir=0;
			if(needDraw){
				anchor=Graphics.HCENTER;
				dir=0;
				// Left clamping reserves the full label width. For example, with camera x 100 and
				// a label 40 wide, an exit at x 90 is below 143, so it is pinned to 103, anchored
				// LEFT and given arrow frame 2.
				if (indicatorX < TileMap.cameraX + 3
						+ stringLength) {
					indicatorX = TileMap.cameraX + 3;
					anchor=Graphics.LEFT;
					dir=2;
				} else if (indicatorX > TileMap.cameraX
						+ TileMap.viewWidth - 4
						- stringLength / 2) {
					indicatorX = TileMap.cameraX
							+ TileMap.viewWidth - 4;
					anchor=Graphics.RIGHT;
					dir=3;
				}
				// The vertical test runs after the horizontal one and overwrites `dir`, so a
				// corner label shows the top or bottom frame. A point that is clamped neither at
				// the top nor at the bottom is anchored at its bottom.
				if (indicatorY < TileMap.cameraY + 3
						+ ScreenMetrics.fontHeight) {
					indicatorY = TileMap.cameraY + 3;
					anchor|=Graphics.TOP;
					dir=0;
				} else if (indicatorY > TileMap.cameraY
						+ TileMap.viewHeight - 4) {
					indicatorY = TileMap.cameraY
							+ TileMap.viewHeight - 4;
					anchor|=Graphics.BOTTOM;
					dir=1;
				} else{  
					anchor|=Graphics.BOTTOM;
				}
				drawDirectionArrow(g,indicatorX-TileMap.cameraX,indicatorY-TileMap.cameraY+scrollOffsetY,dir);
				
				// Moves the text off the arrow by a step chosen from `dir`, so the label does not
				// cover the arrow it belongs to.
				switch(dir){
				case 0:indicatorY+=4;break;
				case 1:indicatorY-=4;break;
				case 2:indicatorX+=7;break;
				case 3:indicatorY-=7;break;
				}
				GameCanvasMain.drawText(g, exitNames[i],
						99,anchor, indicatorX-TileMap.cameraX,
						indicatorY-TileMap.cameraY+scrollOffsetY,
						0, 0xffffff,true,0);
			}
		}
	}

	/**
	 * Shown only on stage 1 during tutorial steps 0–9, and only when that step's target tile has
	 * both coordinates positive. The label is hidden while the target is in view, and otherwise
	 * clamped like an exit label.
	 */
	private static void drawTaskMarker(Graphics g) {
		if (stageId == 1&&GameCanvasMain.tutorialStep<10&&
				GameCanvasMain.taskPositions[GameCanvasMain.tutorialStep][0]>0&&
				GameCanvasMain.taskPositions[GameCanvasMain.tutorialStep][1]>0) {
			int stringLength = GameCanvasMain.font.stringWidth("任务");

			int indicatorX = GameCanvasMain.taskPositions[GameCanvasMain.tutorialStep][0]
					* 16 + 8;
			int indicatorY = GameCanvasMain.taskPositions[GameCanvasMain.tutorialStep][1]
					* 16 + 8;
			int anchor = Graphics.HCENTER;
			boolean needDraw=true;
			switch(stageId){
			case 1:
				if(indicatorX>TileMap.cameraX
						&&indicatorX<TileMap.cameraX+TileMap.viewWidth
						&&indicatorY>TileMap.cameraY
						&&indicatorY<TileMap.cameraY+TileMap.viewHeight){
					needDraw=false;
				}
			}
			int dir=0;
			if(needDraw){
				// Unlike exit labels, the left test here ignores the text width, so the label is
				// pinned only once the point is actually past the left edge.
				if (indicatorX < TileMap.cameraX + 3) {
					indicatorX = TileMap.cameraX + 3;
					anchor = Graphics.LEFT;
					dir=2;
				} else if (indicatorX > TileMap.cameraX
						+ TileMap.viewWidth - 4
						- stringLength / 2) {
					indicatorX = TileMap.cameraX
							+ TileMap.viewWidth - 4;
					anchor = Graphics.RIGHT;
					dir=3;
				}
				if (indicatorY < TileMap.cameraY + 3) {
					indicatorY = TileMap.cameraY + 3;
					anchor |= Graphics.TOP;
					dir=0;
				} else if (indicatorY > TileMap.cameraY
						+ TileMap.viewHeight - 4) {
					indicatorY = TileMap.cameraY
							+ TileMap.viewHeight - 4;
					anchor |= Graphics.BOTTOM;
					dir=1;
				} else{
					anchor |= Graphics.BOTTOM;
				}
				drawDirectionArrow(g,indicatorX-TileMap.cameraX,indicatorY-TileMap.cameraY+scrollOffsetY,dir);
				
				switch(dir){
				case 0:indicatorY+=4;break;
				case 1:indicatorY-=4;break;
				case 2:indicatorX+=7;break;
				case 3:indicatorY-=7;break;
				}
				GameCanvasMain.drawText(g, "任务",
						99, anchor, indicatorX-TileMap.cameraX,
						indicatorY-TileMap.cameraY+scrollOffsetY,
						0, 0xff7200, true, 0);
			}
			// Resets the full-screen clip because `drawDirectionArrow` left a 7x7 clip. The tip
			// image is drawn 64 pixels above the unclamped target, so it follows the real tile
			// even when the label is pinned.
			g.setClip(0,0,ScreenMetrics.screenWidth,ScreenMetrics.screenHeight);
			int exn=GameCanvasMain.taskPositions[GameCanvasMain.tutorialStep][0]*16+8;
			int eyn=GameCanvasMain.taskPositions[GameCanvasMain.tutorialStep][1]*16+8;
			tutTipImage.drawAt(g, exn-TileMap.cameraX,
					eyn-TileMap.cameraY+scrollOffsetY-64,
					Graphics.HCENTER|Graphics.BOTTOM);
		}
	}
	// boss intro: wait, expand the red circle, wait, fade it out, then start the talk
	private static void updateBossPhase(){
		// For phases 1–7 the boss animation keeps ticking and is held on sequence 0. This method
		// does nothing to move phases 1 and 2 forward, and advances only from phase 3 onward.
		if(GameCanvasMain.eventPhase !=0&&GameCanvasMain.eventPhase <8){
			bossAnim.tick();
			if(bossAnim.sequence!=0){
				bossAnim.setSequence(0);
			}
		}
		if(GameCanvasMain.eventPhase ==3){
			// The first update in phase 3 starts the timer. After `flashDuration` (500 ms) the
			// timer is cleared to 0 and the phase moves to 4.
			if(flashStartTime==0){
	            flashStartTime = System.currentTimeMillis();    
            }
			if(System.currentTimeMillis() >= flashStartTime + flashDuration){    
	            // 结束闪白效果    
	            flashStartTime = 0;
	            GameCanvasMain.eventPhase  = 4;
	        }
		}else if(GameCanvasMain.eventPhase ==4){
			// Phase 4 lasts exactly one update.
			GameCanvasMain.eventPhase =5;
		}else if(GameCanvasMain.eventPhase ==5){
			// The disc grows 10 pixels per update until it reaches the screen height. For example,
			// a height of 320 takes 32 updates.
			circleRadius+=10;
			if (circleRadius >= ScreenMetrics.screenHeight) { 
				GameCanvasMain.eventPhase  = 6;
			}
		}else if(GameCanvasMain.eventPhase ==6){
			// Restarts the timer. This relies on phase 3 having cleared it to 0, otherwise phase 6
			// would end at once.
			if(flashStartTime==0){
	            flashStartTime = System.currentTimeMillis();    
            }
			if(System.currentTimeMillis() >= flashStartTime + flashDuration){    
	            GameCanvasMain.eventPhase  = 7;
	        }
		}else if(GameCanvasMain.eventPhase ==7){
			// Starting from 255, the red level reaches -5 on the 26th update, is clamped to 0, and
			// then phase 8 restores the leader's stats, activates the second team and opens the
			// talk for this story step.
			fadeAlpha-=10;
			if (fadeAlpha <= 0) { 
				fadeAlpha = 0;
				GameCanvasMain.eventPhase  = 8;
				GameCanvasMain.teams[0].initStats();
				GameCanvasMain.teams[1].active=true;
				startTalk((byte)GameCanvasMain.talkInfo.getInt("step"+GameCanvasMain.storyStep+".talk"));
			}
		}
	}
	/**
	 * Contact is checked before the map and teams move, so it tests the tile `teams[0]` held at
	 * the end of the previous frame. `goldAnim` must already exist, so `enterStage` has to run
	 * first.
	 */
	public static void update() {
		GameCanvasMain.logMessage("t1");
		updateGold();
		GameCanvasMain.logMessage("t2");
		checkEnemyContact();
		GameCanvasMain.logMessage("t3");
		TileMap.update();
		GameCanvasMain.logMessage("t4");
		updateNpcs();
		GameCanvasMain.logMessage("t5");
		updateBossPhase();
		GameCanvasMain.logMessage("t6");
		if(enemies!=null){
			for(int i=0;i<enemies.length;i++){
				enemies[i].update();
			}
		}
		GameCanvasMain.logMessage("t7");
		if(TileMap.mapId==0){
			questPosAnim.tick();
			if(questPosAnim.sequence!=0){
				questPosAnim.setSequence(0);
			}
		}
		GameCanvasMain.logMessage("t8");
		for(int p=0;p<GameCanvasMain.teams.length;p++){
			GameCanvasMain.teams[p].updateTactic();
		}
		GameCanvasMain.logMessage("t9");
		switch(viewMode){
		case VIEW_TALK:
			TalkDialog.update();
			break;
		}
		GameCanvasMain.logMessage("t10");
		// Uses the same condition as `paint`, so particles are neither advanced nor drawn on the
		// world map or with no map.
		if(ScreenMetrics.particlesOn&&TileMap.mapId!=0&&TileMap.mapId!=-1){
			ParticleEffect.update();
		}
		GameCanvasMain.logMessage("t11");
	}
	/**
	 * Ticks the gold animation and, whenever it leaves sequence 0, sets it back to sequence 0 with
	 * the screen width and height as position.
	 */
	private static void updateGold(){
		goldAnim.tick();
		if(goldAnim.sequence!=0){
			goldAnim.setSequenceAndPosition(0,ScreenMetrics.screenWidth,ScreenMetrics.screenHeight);
		}
	}
	/**
	 * Finds the closest active NPC on the current map to `teams[0]` within less than 32 pixels,
	 * using approximate distance. The strict `<` means a tie keeps the lower index.
	 */
	private static void updateNpcs() {
		int minNpcDist = 32;
		int targetNpc = -1;
		for (int i = 0; i < StageScene.npcs.length; i++) {
			if(StageScene.npcs[i]!=null&&StageScene.npcs[i].mapId==TileMap.mapId
					&&StageScene.npcs[i].active){
				StageScene.npcs[i].distance = GameCanvasMain
						.approxDistance(
								StageScene.npcs[i].tileX
										* 16
										+ 8,
								StageScene.npcs[i].tileY
										* 16
										+ 8,
								GameCanvasMain.teams[0].pixelX,
								GameCanvasMain.teams[0].pixelY);
				if (StageScene.npcs[i].distance < minNpcDist) {
					minNpcDist = StageScene.npcs[i].distance;
					targetNpc = i;
				}
			}
		}
		if (StageScene.talkBubbleAnim != null) {
			StageScene.talkBubbleAnim.tick();
		}
		// Bubble state: a new target restarts sequence 0, and the same target whose sequence is -1
		// switches to 1. With nobody in range, sequence 1 becomes 2, and the NPC is released only
		// when the sequence reads -1.
		if (targetNpc > -1) {
			boolean newTalk = false;
			if (talkingNpc == null) {
				newTalk = true;
			} else {
				if (talkingNpc != npcs[targetNpc]) {
					newTalk = true;
				}
			}
			if (newTalk) {
				StageScene.talkingNpc = npcs[targetNpc];
				StageScene.talkBubbleAnim.setSequence(0);
				System.out.println(talkingNpc.id+","+talkingNpc.name);
			} else {
				if (talkBubbleAnim.sequence == -1) {
					talkBubbleAnim.setSequence(1);
				}
			}
		} else {
			if (talkingNpc != null) {
				if (StageScene.talkBubbleAnim.sequence == 1) {
					StageScene.talkBubbleAnim.setSequence(2);
				} else if (StageScene.talkBubbleAnim.sequence == -1) {
					StageScene.talkingNpc = null;
				}
			}
		}
		for (int i = 0; i < npcs.length; i++) {
			npcs[i].update();
		}
	}
	/**
	 * Runs only while walking. The first visible, idle enemy on the leader's tile starts its
	 * animation and opens scene 7 with arguments `mapId`, 5 and the leader's tile. The `break`
	 * limits this to one encounter per frame.
	 */
	private static void checkEnemyContact(){
		if(viewMode!=0
				||enemies==null)return;
		for(int i=0;i<enemies.length;i++){
			if(enemies[i].visible
					&&enemies[i].animState==0
					&&GameCanvasMain.teams[0].tileX==enemies[i].tileX
					&&GameCanvasMain.teams[0].tileY==enemies[i].tileY){
				enemies[i].startAnim();
				//create tactic map sence
				SceneManager.startSceneTimed
				(7,TileMap.mapId,5,(byte)-1,
						GameCanvasMain.teams[0].tileX,GameCanvasMain.teams[0].tileY);
				break;
			}
		}
	}
	/**
	 * Key presses reach NPC interaction only in walking mode. In the talk view every key goes to
	 * the dialog.
	 */
	public static void handleInput() {
		switch(viewMode){
		case 0:
			interactWithNpc();
			break;
		case VIEW_TALK:
			TalkDialog.handleInput();
			break;
		}
	}
	
	/**
	 * Key releases matter only while walking, where they stop the leader's movement.
	 */
	public static void handleKeyRelease(){
		switch(viewMode){
		case 0:
			handleWalkRelease();
			break;
		}
	}
	/**
	 * Direction keys are read on every call. Key 0 opens scene 7 with argument 6, except during
	 * story step 1 before phase 8, where the empty branch ignores it.
	 */
	private static void interactWithNpc() {
		GameCanvasMain.teams[0].readDirectionKeys();
		if(GameCanvasMain.keyPressedState.isPressed(0)){
			if(GameCanvasMain.storyStep == 1&&
					GameCanvasMain.eventPhase <8){
			}else{
				SceneManager.startSceneTimed(7, TileMap.mapId, 6,(byte)-1,GameCanvasMain.teams[0].tileX,
							GameCanvasMain.teams[0].tileY);
			}
		}else if(GameCanvasMain.keyPressedState.isPressed(2)){
			if(talkingNpc!=null){
				// The talk lookup runs in order: `npc<id>.talk<storyStep>` first. At step 4 it
				// falls back to `talkTut<tutorialStep>`, replaced by `talkTutDone<tutorialStep>`
				// when that step's mission check passes. If nothing is found, `talk0` is tried
				// last.
				int talkId=GameCanvasMain.tacticInfo.getInt("npc"
						+talkingNpc.id+".talk"
						+GameCanvasMain.storyStep);
				if(talkId==-1&&GameCanvasMain.storyStep==4){//try another talk if can
					talkId=GameCanvasMain.tacticInfo.getInt("npc"
							+talkingNpc.id+".talkTut"+
							GameCanvasMain.tutorialStep);
					boolean missionDone=false;
					// Missions are checked only for tutorial steps 2, 3, 6, 8 and 9, and any other
					// step never counts as done. Step 2 accepts item (1,1) either held or equipped
					// in slot 0, while step 3 needs it equipped.
					switch(GameCanvasMain.tutorialStep){
					case 2:
						if(Item.findItem(1, 1)!=null
							||(GameCanvasMain.teams[0].equipment[0].kind==1&&
							GameCanvasMain.teams[0].equipment[0].level==1)){
							missionDone=true;
						}
						break;
					case 3:
						if(GameCanvasMain.teams[0].equipment[0].kind==1&&
								GameCanvasMain.teams[0].equipment[0].level==1){
							missionDone=true;
						}
						break;
					case 6:
						Item mpItem=Item.findItem(11,1);
						if(mpItem!=null&&mpItem.enhanceLevel>=5){
							missionDone=true;
						}
						break;
					case 8:
						if(GameCanvasMain.teams[0].attributePoints==0
							&&GameCanvasMain.teams[1].attributePoints==0){
							missionDone=true;
						}
						break;
					case 9:
						if(GameCanvasMain.teams[0].skillPoints==0&&
								GameCanvasMain.teams[1].skillPoints==0){
							missionDone=true;
						}
						break;
					}
					if(missionDone){
						System.out.println("Tut Mission "
								+GameCanvasMain.tutorialStep+" is Done");
						talkId=GameCanvasMain.tacticInfo.getInt("npc"
								+talkingNpc.id+".talkTutDone"+
								GameCanvasMain.tutorialStep);
					}
				}
				if(talkId==-1){
					//try another talk if can
					int[] alterTalkId=GameCanvasMain.tacticInfo.getIntArray("npc"+talkingNpc.id+".talk0");
					// A one-element `talk0` is always used. With two or more elements, the first
					// is used only when `storyStep` equals the second, and two NPCs matched by
					// name suffix lose it once their seen-flag is set.
					if(alterTalkId.length>1){
						if(GameCanvasMain.storyStep==alterTalkId[1]){
							boolean useAlter=true;
							if(talkingNpc.name.endsWith("白嫂")){
								if(GameCanvasMain.talk19Seen){
									useAlter=false;
								}
							}else if(talkingNpc.name.endsWith("贺老")){
								if(GameCanvasMain.talk20Seen){
									useAlter=false;
								}
							}
							if(useAlter){
								talkId=alterTalkId[0];
							}
						}
					}else{
						talkId=alterTalkId[0];
					}
				}
				// The id is narrowed to a byte for `startTalk`. A final -1 leaves the view in
				// walking mode.
				if(talkId!=-1){	
					startTalk((byte)talkId);
				}
			}		
		}else if(GameCanvasMain.keyPressedState.isPressed(1)){
		}
	}
	/**
	 * Passes key releases to the leader so it can stop moving in the released direction.
	 */
	private static void handleWalkRelease(){
		GameCanvasMain.teams[0].readReleasedDirectionKeys();
	}
}
