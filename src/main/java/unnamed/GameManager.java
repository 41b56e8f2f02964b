/*
 * Singleton for one battle. It owns the entity lists, the map, the panels, a StageSpawner and a
 * GameLoop thread, and release stops both threads and clears shared statics. It also keeps
 * progress in record store "cangbai": record 1 is the stage byte, record 2 is an 8-byte slot,
 * record 3 holds three bytes per stage for ten stages, and record 4 is a 4-byte counter. Every
 * accessor rebuilds the whole store with defaults when it is missing.
 */
package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameManager
{
	public static GameManager instance;
	public BattleScreen battleScreen;
	/**
	 * A value of -1 means the stage has not been read yet. loadStage then reads record 1 once and
	 * caches it.
	 */
	private static int stage = -1;
	public TileMap stageMap;
	public TowerBuildPanel buildPanel;
	public UpgradeScreen upgradeScreen;
	public TutorialScreen tutorial;
	public EntityList towers;
	public EntityList soldiers;
	public EntityList projectiles;
	public StageSpawner stageThread;
	private GameLoop gameLoop;
	public StorySequence storySequence;
	public MissionPanel missionPanel;
	public Random random;
	/**
	 * Static and never touched by release, so the amount carries over into the next instance.
	 */
	public static int money = 800;
	public int lives = 5;
	public boolean soundEnabled = true;
	
	private GameManager()
	{
		// The stage must be known before StageSpawner is built, because the spawner takes it as an
		// argument. Creating GameLoop starts its thread.
		stage = loadStage();
		towers = new EntityList();
		soldiers = new EntityList();
		projectiles = new EntityList();
		stageThread = new StageSpawner(stage);
		gameLoop = new GameLoop();
		random = new Random();
		soundEnabled = ProductUnlocker.isUnlocked(11);
	}
	
	public final void loadStageMap()
	{
		// For example, stage 2 loads "stage2.map".
		stageMap = new TileMap("stage" + stage + ".map", true);
	}
	
	public static void release()
	{
		// This method needs a live instance with buildPanel and stageMap set. Both threads stop
		// after their current iteration.
		instance.gameLoop.running = false;
		instance.stageThread.running = false;
		Bullet.release();
		Soldier.sprites = null;
		Soldier.animSpecs = null;
		Soldier.deathSpriteData = null;
		Soldier.shadowImage = null;
		Tower.release();
		instance.buildPanel.release();
		instance.stageMap.release();
		// Resetting the cache makes the next loadStage read record 1 again.
		stage = -1;
		
		ProjectilePool.poolIndex = 0;
		ProjectilePool.pool = null;
		
		System.gc();
		
		instance = null;
		System.gc();
	}
	
	public static GameManager getInstance()
	{
		if (instance == null)
			instance = new GameManager();
			
		return instance;
	}
	
	public final void pause()
	{
		gameLoop.paused = true;
		stageThread.paused = true;
	}
	
	public final void resume()
	{
		gameLoop.paused = false;
		stageThread.paused = false;
	}
	
	/**
	 * True when the cost of the next level is at most the player's money. costs must have an entry
	 * at level + 1.
	 */
	public static boolean isWithinLimit(Tower tower)
	{
		// For example, with costs {100, 150, 200}, level 0 and money 150, this is true.
		if (tower.costs[tower.level + 1] <= money)
			return true;
			
		return false;
	}
	
	public final void handleOutOfLives()
	{
		// 玩家生命值已耗尽
		if (lives <= 0)
		{
			// When lives first reach zero with no overlay open, an SmsUnlockScreen is offered
			// instead of ending the game. If any overlay is already open, state 4 is set.
			if (battleScreen.overlayMenu == null)
			{
				battleScreen.overlayMenu = new SmsUnlockScreen(battleScreen, 10);
				return;
			}
			
			battleScreen.setState(4);
		}
	}
	
	public final void markStageComplete()
	{
		pause();
		battleScreen.nextState = 5;
		battleScreen.setState(10);
		instance.stageThread.running = false;
		
		byte[] slot3Data = loadSlot3();
		// Byte stage*3 marks the stage cleared. The two bytes after it get per-stage values, and
		// each is left alone when it already holds the other value. Stages above 5 set only the
		// first byte.
		slot3Data[loadStage() * 3] = 0x01;
		
		switch (GameManager.loadStage())
		{
			case 0 :
			case 2 :
			case 3 :
			{
				if (slot3Data[GameManager.loadStage() * 3 + 1] != 0x01)
				{
					slot3Data[GameManager.loadStage() * 3 + 1] = 0x02;
				}
				
				if (slot3Data[GameManager.loadStage() * 3 + 2] != 0x01)
				{
					slot3Data[GameManager.loadStage() * 3 + 2] = 0x02;
				}
				
				break;
			}
			case 1 :
			case 4 :
			{
				if (slot3Data[GameManager.loadStage() * 3 + 1] != 0x02)
				{
					slot3Data[GameManager.loadStage() * 3 + 1] = 0x01;
				}
				
				if (slot3Data[GameManager.loadStage() * 3 + 2] != 0x01)
				{
					slot3Data[GameManager.loadStage() * 3 + 2] = 0x02;
				}
			}
			break;
			case 5 :
			{
				if (slot3Data[GameManager.loadStage() * 3 + 1] != 0x01)
				{
					slot3Data[GameManager.loadStage() * 3 + 1] = 0x02;
				}
				
				if (slot3Data[GameManager.loadStage() * 3 + 2] != 0x02)
				{
					slot3Data[GameManager.loadStage() * 3 + 2] = 0x01;
				}
			}
		}
		
		saveSlot3(slot3Data);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// 第三槽 //
	///////////////////////////////////////////////////////////////////////////
	public static byte[] loadSlot3()
	{
		if (!RecordStoreUtil.exists("cangbai"))
		{
			initRecordStore();
		}
		
		return RecordStoreUtil.readRecord("cangbai", 3);
	}
	
	public static void saveSlot3(byte[] slotData)
	{
		if (!RecordStoreUtil.exists("cangbai"))
		{
			initRecordStore();
		}
		
		RecordStoreUtil.writeRecord("cangbai", 3, slotData);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// 第一槽 //
	///////////////////////////////////////////////////////////////////////////
	public static void saveStage(int level)
	{
		// The cache is updated before the write, so loadStage returns level even if storing fails.
		stage = level;
		
		// initRecordStore itself calls saveStage(0). That inner call finds the store present, so
		// there is no recursion, and this call then overwrites the value with level.
		if (!RecordStoreUtil.exists("cangbai"))
		{
			initRecordStore();
		}
		
		try
		{
			// setRecord on id 1 needs the record that initRecordStore adds first. Record 1 stores
			// the stage as a single byte.
			RecordStore store = RecordStore.openRecordStore("cangbai", true);
			byte[] buffer = new byte[1];
			buffer[0] = (byte)level;
			store.setRecord(1, buffer, 0, buffer.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static int loadStage()
	{
		if (stage > -1)
			return stage;
			
		if (!RecordStoreUtil.exists("cangbai"))
		{
			initRecordStore();
		}
		
		return stage = RecordStoreUtil.readByte("cangbai", 1);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// 第二槽 //
	///////////////////////////////////////////////////////////////////////////
	public static byte[] loadSlot2()
	{
		if (!RecordStoreUtil.exists("cangbai"))
		{
			initRecordStore();
		}
		
		return RecordStoreUtil.readRecord("cangbai", 2);
	}
	
	public static void saveSlot2(byte[] slotData)
	{
		if (!RecordStoreUtil.exists("cangbai"))
		{
			initRecordStore();
		}
		
		RecordStoreUtil.writeRecord("cangbai", 2, slotData);
	}
	
	public static int loadCounter()
	{
		if (!RecordStoreUtil.exists("cangbai"))
		{
			initRecordStore();
		}
		
		return RecordStoreUtil.readInt("cangbai", 4);
	}
	
	public static void saveCounter(int counter)
	{
		if (!RecordStoreUtil.exists("cangbai"))
		{
			initRecordStore();
		}
		
		try
		{
			RecordStore store = RecordStore.openRecordStore("cangbai", false);
			byte[] buffer = new byte[4];
			
			for (int i = 0; i < buffer.length; i++)
			{
				// The counter is stored little-endian. For example, 258 is stored as {2, 1, 0, 0}.
				buffer[i] = (byte)(counter >> (i << 3));
			}
			
			store.setRecord(4, buffer, 0, buffer.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// 初始化
	public static void initRecordStore()
	{
		// Records are added in order 1 to 4. In a store that starts empty, RMS gives them ids 1 to
		// 4, which the slot accessors use.
		RecordStoreUtil.recreateStore("cangbai");
		
		// 第一槽
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("cangbai", false);
				byte[] buffer = new byte[1];
				store.addRecord(buffer, 0, buffer.length);
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			saveStage(0);
		}
		
		byte[] slot2Data = { 0x00, 0x01, 0x02, 0x03, 0x05, (byte)0xFF, (byte)0xFF, 0x05 };
		RecordStoreUtil.appendRecord("cangbai", slot2Data);
		
		// Thirty zero bytes: three per stage for stages 0 to 9.
		byte[] slot3Data = new byte[10 * 3];
		RecordStoreUtil.appendRecord("cangbai", slot3Data);
		
		try
		{
			// Record 4, the counter, starts at 0.
			RecordStore store = RecordStore.openRecordStore("cangbai", false);
			byte[] buffer = new byte[4];
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
