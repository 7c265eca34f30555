/*
 * Checks end to end that ImageToArray.main turns a PNG picture, drawn from rows of letters, into a
 * text file named level.level beside it that holds a C-style u8 array. Each test draws its picture
 * into a JUnit temporary folder. choose then runs main while a background thread finds the open
 * file chooser and either approves the picture or cancels. convert reads the written file, so each
 * output is compared as one whole string, line breaks included.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImageToArrayTest {

	/**
	 * Five rows of twelve pixels; the same picture, whether stored as RGB, ARGB or indexed PNG,
	 * must give LEVEL.
	 */
	static final String[] ROWS = { "KKKKKKKKYYYY", "WWWWWWWWWWWW", "WWWWWWWWKKKK", "WWWWWWWWWWWW", "RYKWRYKWKKKK" };
	static final String LEVEL = "extern const u8 level[13];\nconst u8 level[13]={\n1,240,232,4,156,202,0,15,2,0,4,0,200\n};\n";

	@TempDir
	Path dir;

	@Test
	void convertsPictureToLevel() throws Exception {
		assertEquals(LEVEL, convert(picture(BufferedImage.TYPE_INT_RGB, ROWS)));
	}

	@Test
	void readsPictureWithAlpha() throws Exception {
		assertEquals(LEVEL, convert(picture(BufferedImage.TYPE_INT_ARGB, ROWS)));
	}

	@Test
	void readsPalettePicture() throws Exception {
		assertEquals(LEVEL, convert(picture(BufferedImage.TYPE_BYTE_INDEXED, ROWS)));
	}

	@Test
	void readsPictureOfThreeColours() throws Exception {
		assertEquals("extern const u8 level[3];\nconst u8 level[3]={\n1,195,200\n};\n", convert(picture(BufferedImage.TYPE_INT_RGB, "KKKK", "WWYY")));
	}

	@Test
	void keepsPictureWithUpperCaseExtension() throws Exception {
		File png = dir.resolve("level.PNG").toFile();
		// The output name stays level.level although the input ends in .PNG; the bytes read here
		// let the last assertion show that the picture itself was left unchanged.
		picture(BufferedImage.TYPE_INT_RGB, ROWS).renameTo(png);
		byte[] bytes = Files.readAllBytes(png.toPath());
		assertEquals(LEVEL, convert(png));
		assertArrayEquals(bytes, Files.readAllBytes(png.toPath()));
	}

	@Test
	void capsRunsColumnsAndLineLength() throws Exception {
		// 22 white rows, 48 rows of yellow and red in turn, one black row; 30 equal columns
		String[] rows = new String[71];
		StringBuilder data = new StringBuilder("0,240,250,21,240");
		for (int y = 0; y < rows.length; y++) {
			String pen = y < 22 ? "W" : y == 70 ? "K" : y % 2 == 0 ? "Y" : "R";
			rows[y] = pen.repeat(120);
			if (y >= 22 && y < 70) {
				// Each of the 48 alternating rows adds its row index and then 15 for an even row
				// or 255 for an odd one; 5 leading values, 96 from these rows and 2 at the end
				// give the array length 103.
				data.append("," + y + (y % 2 == 0 ? ",15" : ",255"));
			}
		}
		// The expected text breaks the line before the last two values.
		String expected = "extern const u8 level[103];\nconst u8 level[103]={\n" + data + "\n,230,200\n};\n";
		assertEquals(expected, convert(picture(BufferedImage.TYPE_INT_RGB, rows)));
	}

	@Test
	void cancelWritesNothing() throws Exception {
		File png = picture(BufferedImage.TYPE_INT_RGB, ROWS);
		choose(png, false);
		assertFalse(dir.resolve("level.level").toFile().exists());
	}

	/**
	 * Width comes from the first row; K and any other unlisted letter draw black.
	 */
	File picture(int type, String... rows) throws Exception {
		BufferedImage image = new BufferedImage(rows[0].length(), rows.length, type);
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				image.setRGB(x, y, switch (rows[y].charAt(x)) {
					case 'W' -> 0xffffff;
					case 'Y' -> 0xffff00;
					case 'R' -> 0xff0000;
					default -> 0;
				});
			}
		}
		File png = dir.resolve("level.png").toFile();
		ImageIO.write(image, "png", png);
		return png;
	}

	String convert(File png) throws Exception {
		choose(png, true);
		return Files.readString(dir.resolve("level.level"));
	}

	/** Runs ImageToArray.main and, from another thread, picks the file in its chooser, or cancels it. */
	static void choose(File png, boolean approve) {
		// Polls every 20 ms until a showing window holds a file chooser, then acts on that chooser
		// on the Swing event thread.
		Thread user = new Thread(() -> {
			JFileChooser fc = null;
			while (fc == null) {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && fc == null) {
						fc = find(w);
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
			JFileChooser chooser = fc;
			SwingUtilities.invokeLater(() -> {
				if (approve) {
					chooser.setSelectedFile(png);
					chooser.approveSelection();
				} else {
					chooser.cancelSelection();
				}
			});
		});
		// Daemon, so a thread still polling cannot keep the JVM alive.
		user.setDaemon(true);
		user.start();
		// Runs on the test thread; convert reads the output straight after this returns.
		ImageToArray.main(new String[0]);
	}

	/**
	 * Depth-first search of the component tree that returns the first chooser found, or null if
	 * there is none.
	 */
	static JFileChooser find(Component c) {
		if (c instanceof JFileChooser) {
			return (JFileChooser) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JFileChooser fc = find(child);
				if (fc != null) {
					return fc;
				}
			}
		}
		return null;
	}
}
