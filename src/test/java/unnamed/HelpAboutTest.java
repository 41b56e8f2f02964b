/*
 * Opens help (row 2) and about (row 3) from the menu. Each screen's wrapped lines, joined, must
 * equal its resource file's text. Help must be longer than one page and must page down by exactly
 * scrollStep and back to 0. -7 must return to a menu in state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/** Job 4: menu rows 2 and 3 show /text/help.txt and /text/about.txt; -1/-2 page; -7 back. */
public class HelpAboutTest {

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
		Phone.toMenu();
		Phone.press(-2);
		Phone.press(-2);
		PagedTextScreen help = open("帮助", "/text/help.txt");
		assertTrue("help is longer than a page", lines(help) * value(help, "lineHeight") > value(help, "scrollStep"));
		Phone.press(-2);
		assertEquals("-2 pages down", value(help, "scrollStep"), value(help, "scrollY"));
		Phone.press(-1);
		assertEquals("-1 pages up", 0, value(help, "scrollY"));
		back();
		// selectedItem is static, so the new menu still sits on help and one -2 reaches about.
		Phone.press(-2);
		open("关于", "/text/about.txt");
		back();
		assertTrue(Phone.log(), Phone.log().indexOf("Exception") < 0);
	}

	/** Selects the menu row and checks the screen shows the file's text under the title. */
	private static PagedTextScreen open(String title, String file) throws Exception {
		Phone.press(-5);
		PagedTextScreen screen = (PagedTextScreen) Phone.waitFor(PagedTextScreen.class, 5000);
		assertEquals(title, Phone.field(PagedTextScreen.class, "title").get(screen));
		String[] lines = (String[]) Phone.field(PagedTextScreen.class, "lines").get(screen);
		assertTrue(file + " has text", lines(screen) > 0);
		StringBuffer shown = new StringBuffer();
		for (int i = 0; i < lines(screen); i++) {
			shown.append(lines[i]);
		}
		InputStream in = HelpAboutTest.class.getResourceAsStream(file);
		byte[] data = new byte[in.available()];
		in.read(data);
		// The first three bytes are skipped. Carriage returns become spaces as the screen draws
		// them, and newlines are dropped since wrapping does not keep them.
		String text = new String(data, 3, data.length - 3, "UTF-8").replace('\r', ' ').replaceAll("\n", "");
		assertEquals(file + " is shown", text, shown.toString().replaceAll("\n", ""));
		return screen;
	}

	private static void back() throws Exception {
		Phone.press(-7);
		final MenuScreen menu = (MenuScreen) Phone.waitFor(MenuScreen.class, 5000);
		// The new menu needs time to reach state 1 before the next key counts.
		Phone.waitUntil("the main menu", 8000, new Phone.Condition() {
			public boolean met() {
				return menu.state == 1;
			}
		});
	}

	private static int lines(PagedTextScreen screen) throws Exception {
		return value(screen, "lineCount");
	}

	private static int value(PagedTextScreen screen, String name) throws Exception {
		return Phone.field(PagedTextScreen.class, name).getInt(screen);
	}
}
