/*
 * The tower type index selects the row; the seven types 0 to 6 each carry a name and a
 * description.
 */
package unnamed;

/**
 * Build panel texts per tower type: [0] name, [1] one-line description.
 */
public final class Texts
{
	public static final String[][] towerTexts = {
		{"弓箭塔", "造价低廉的基础防御塔，射程适中。"},
		{"天龙图腾", "减慢范围内敌人的移动速度。"},
		{"投石车", "抛出巨石，砸伤落点周围的敌人。"},
		{"落雷塔", "召唤雷电打击敌人，威力强大。"},
		{"鹰眼塔", "能发现并攻击隐身的敌人。"},
		{"火油塔", "点燃敌人，升级后能造成持续伤害。"},
		{"连弩塔", "连续发射弩箭，射速极快。"}
	};
}
