package unnamed;

/**
 * Static tables of the game's texts and tower footprints. Tower types run 0..6, stages 0..5.
 */
public final class TowerDefenseData
{
	/**
	 * [type][0] the tower's name.
	 */
	public static final String[][] towerInfo = {
		{"弓箭塔"},
		{"天龙图腾"},
		{"投石车"},
		{"落雷塔"},
		{"鹰眼塔"},
		{"火油塔"},
		{"连弩塔"}
	};

	/**
	 * Footprint tiles per tower type, 1 to 4. Only 4 lifts the sprite a tile (Tower.setTilePosition).
	 * The tutorial needs type 3 at (41,16) without that lift and type 1 at (34,12) with it.
	 */
	public static final int[] towerTileCounts = {1, 4, 2, 2, 1, 2, 3};

	/**
	 * [stage][0] title, [1] and [2] the two tasks of the mission panel.
	 */
	public static final String[][] levelGoals = {
		{"第一关", "将天龙图腾升到2级。", "挡住敌军的全部进攻。"},
		{"第二关", "不让任何敌人冲过防线。", "挡住敌军的全部进攻。"},
		{"第三关", "启动陷阱前不让敌人冲过防线。", "挡住敌军的全部进攻。"},
		{"第四关", "将鹰眼塔升到4级。", "挡住敌军的全部进攻。"},
		{"第五关", "不让敌军首领冲过防线。", "坚守阵地，等到援军赶来。"},
		{"第六关", "击退敌军的最后一次进攻。", "不让任何敌人冲过防线。"}
	};

	/**
	 * [stage][0] heading, [1] reward label, [2] reward value. Each finished task adds 100 to the
	 * next stage's funds.
	 */
	public static final String[][] levelRewards = {
		{"任务奖励", "奖励：", "金钱100"},
		{"任务奖励", "奖励：", "金钱100"},
		{"任务奖励", "奖励：", "金钱100"},
		{"任务奖励", "奖励：", "金钱100"},
		{"任务奖励", "奖励：", "金钱100"},
		{"任务奖励", "奖励：", "金钱100"}
	};

	/**
	 * Shown after stage n, at index n; the last one ends the game.
	 */
	public static final String[] storyLines = {
		"初战告捷，大军继续西进。前方的草原上，敌人的骑兵正在集结，我们必须守住营地，等待主力到来。",
		"草原一战，敌军溃退。大军翻过雪山，进入狭长的山谷。谷中地势险要，正好设下机关，迎击来犯之敌。",
		"山谷之战大获全胜。敌人躲进了密林，派出隐身的探子四处袭扰。只有擦亮双眼，才能看破他们的行踪。",
		"密林中的探子被一一清除。敌军首领亲率精兵出城，誓要夺回失地。援军尚在途中，我们必须坚持下去。",
		"援军终于赶到，敌军首领仓皇逃回城中。最后的决战就在眼前，全军将士整装待发。",
		"决战结束，城门大开，西征的大军终于迎来了胜利。将士们卸下盔甲，踏上了回家的路。"
	};

	/**
	 * Loading tips.
	 */
	public static final String[] tips = {
		"在空地上按中键可以建造防御塔。",
		"选中已建造的塔再按中键，可以升级这座塔。",
		"天龙图腾能减慢敌人，和攻击塔配合效果更好。",
		"鹰眼塔能发现隐身的敌人。",
		"完成关卡任务，下一关开始时可以多得金钱。",
		"敌人冲过防线会减少生命，生命为零时战斗失败。",
		"按左软键可以暂停游戏。"
	};
}
