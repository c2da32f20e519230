/*
 * Loads sprite and fragment data and their images from packed resources named in /res-list.txt,
 * and draws and steps animations from them. A sprite file holds frame groups of image rectangles
 * and animations that place those rectangles, while a fragment file holds one group. Each package
 * file is an int header followed by length-prefixed entries, read by position in the matching
 * res-list section. Images are shared across all sprites through static caches keyed by name.
 * initResources must run before any sprite is built, since image lookup goes through resourceList.
 */
package app.puzzle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Shared image cache: images holds the loaded Image objects, and imageIndexByName maps a name
	 * to its position, so each image is loaded once per run.
	 */
	private static Vector images = new Vector();
	private static Hashtable imageIndexByName = new Hashtable();

	private int originX;

	private int originY;

	private int frameIndex;

	public int animIndex;

	private int nextAnim = 0;

	public boolean stopped = true;

	private boolean looping = false;

	private boolean nextLooping = false;

	private boolean hasNext = false;

	/**
	 * Indexed by group, then rectangle. Each rectangle is source x, source y, width, height and
	 * the index into images.
	 */
	private short[][][] frames;

	/**
	 * Indexed by animation, frame and part. Each part is a frame group, a rectangle within it, and
	 * x and y offsets from the origin.
	 */
	private short[][][][] animations;

	private int clipX;

	private int clipY;

	private int clipW;

	private int clipH;

	private boolean showBox = false;

	private int boxW;

	private int boxH;

	private int boxColor;
	/**
	 * resourceList serves image lookups and packages. resourceNames caches the sprite and fragment
	 * sections, read once by openResource.
	 */
	private static ConfigReader resourceList = null;
	private static Image[] packImages = null;
	private static String[] packNames = null;
	private static String[][] resourceNames = null;

	/**
	 * The file type is taken from the extension anywhere in the path. A path with neither
	 * extension leaves the sprite empty, and paintAt then draws only the optional box.
	 */
	public Sprite(String path) {
		if (path.indexOf(".fgm") != -1) {
			loadFragmentFile(path);
		} else if (path.indexOf(".spr") != -1) {
			loadSpriteFile(path);
		}
	}

	public final void setPosition(int x, int y) {
		originX = x;
		originY = y;
	}

	public final void paint(Graphics g) {
		paintAt(g, originX, originY);
	}

	public final void paintAt(Graphics g, int x, int y) {
		if (showBox) {
			g.setColor(boxColor);
			saveClip(g);
			g.setClip(x, y, boxW, boxH);
			g.fillRect(x, y, boxW, boxH);
			restoreClip(g);
		}
		if (frames == null) {
			return;
		}
		// Each part of the current frame is drawn through drawPart, which reads
		// frames[group][rect].
		for (int i = 0; i < animations[animIndex][frameIndex].length; i++) {
			drawPart(g, animations[animIndex][frameIndex][i][0],
					animations[animIndex][frameIndex][i][1],
					animations[animIndex][frameIndex][i][2] + x,
					animations[animIndex][frameIndex][i][3] + y);
		}
	}

	/**
	 * Starting an animation drops any animation queued with setNextAnimation.
	 */
	public final void setAnimation(int index, boolean looping) {
		frameIndex = 0;
		animIndex = index;
		stopped = false;
		this.looping = looping;
		hasNext = false;
	}

	public final void stop() {
		stopped = true;
	}

	/**
	 * The queued animation starts only when a non-looping animation runs out in nextFrame or
	 * seekFrame.
	 */
	public final void setNextAnimation(int index, boolean looping) {
		nextAnim = index;
		nextLooping = looping;
		hasNext = true;
	}

	public final void nextFrame() {
		if (stopped)
			return;
		// With 3 frames, non-looping, at frameIndex 2: 3 > 3 fails, so the sprite stops on its
		// last frame and any queued animation begins.
		if (looping || animations[animIndex].length > frameIndex + 1) {
			frameIndex = (++frameIndex) % animations[animIndex].length;
		} else {
			stopped = true;
			if (hasNext) {
				setAnimation(nextAnim, nextLooping);
			}
		}
	}

	/**
	 * Looping wraps the index: with 4 frames, index 6 gives frame 2. A non-looping index past the
	 * end stops the sprite without moving the frame.
	 */
	public final int seekFrame(int index) {
		if (stopped)
			return frameIndex;
		if (looping || animations[animIndex].length > index) {
			frameIndex = index % animations[animIndex].length;
		} else {
			stopped = true;
			if (hasNext) {
				setAnimation(nextAnim, nextLooping);
			}
		}
		return frameIndex;
	}

	/**
	 * Any read error is printed and leaves the arrays partly filled.
	 */
	private void loadSpriteFile(String path) {
		DataInputStream s = null;
		try {
			s = new DataInputStream(openSprite(path));
			int count = s.readShort();
			frames = new short[count][][];
			for (int i = 0; i < count; i++) {
				// The image name is read before the rectangle count, so every rectangle of a group
				// shares one image.
				int imageIndex = loadImageIndex(s.readUTF());
				int k = s.readShort();
				frames[i] = new short[k][5];
				for (int j = 0; j < frames[i].length; j++) {

					frames[i][j][0] = s.readShort();
					frames[i][j][1] = s.readShort();
					frames[i][j][2] = s.readShort();
					frames[i][j][3] = s.readShort();
					frames[i][j][4] = (short) imageIndex;
				}
			}
			// The animation section follows the frame groups in the same stream.
			count = s.readShort();
			animations = new short[count][][][];
			for (int i = 0; i < count; i++) {
				int frameCount = s.readShort();
				animations[i] = new short[frameCount][][];
				for (int j = 0; j < frameCount; j++) {
					int k = s.readShort();
					animations[i][j] = new short[k][4];
					for (int m = 0; m < k; m++) {
						animations[i][j][m][0] = s.readShort();
						animations[i][j][m][1] = s.readShort();
						animations[i][j][m][2] = s.readShort();
						animations[i][j][m][3] = s.readShort();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A fragment file gives a single group 0, so drawFragment addresses its rectangles directly.
	 */
	private void loadFragmentFile(String path) {
		DataInputStream s = null;
		try {
			s = new DataInputStream(openFragment(path));
			int imageIndex = loadImageIndex(s.readUTF());
			int k = s.readShort();
			frames = new short[1][k][5];
			for (int i = 0; i < frames[0].length; i++) {
				frames[0][i][0] = s.readShort();
				frames[0][i][1] = s.readShort();
				frames[0][i][2] = s.readShort();
				frames[0][i][3] = s.readShort();
				frames[0][i][4] = (short) imageIndex;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns -1 if the lookup throws, for example when initResources has not run.
	 */
	private int loadImageIndex(String name) {
		try {
			int index = 0;
			if (imageIndexByName.get(name) == null) {
				Image image = findImage("/" + name + ".png");
				images.addElement(image);
				index = images.indexOf(image);
				imageIndexByName.put(name, new Integer(index));
			} else {
				index = ((Integer) imageIndexByName.get(name)).intValue();
			}
			return index;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public final void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
	}

	public final void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The clip limits drawing to the source rectangle, and the image is shifted so that point sx,
	 * sy lands on x, y. The old clip is restored afterwards.
	 */
	public final void drawImagePart(Graphics g, Image img, int x, int y,
			int sx, int sy, int width, int height) {
		saveClip(g);
		g.setClip(x, y, width, height);
		g.drawImage(img, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
		restoreClip(g);
	}

	public final void drawFragment(Graphics g, int f, int x, int y) {
		drawPart(g, 0, f, x, y);
	}

	public final void drawPart(Graphics g, int part, int f, int x, int y) {
		short imageIndex = frames[part][f][4];
		drawImagePart(g, (Image) images.elementAt(imageIndex), x, y,
				frames[part][f][0], frames[part][f][1], frames[part][f][2],
				frames[part][f][3]);

	}

	/**
	 * Errors are swallowed, so a missing list leaves resourceList null.
	 */
	public static final void initResources() {
		try {
			resourceList = new ConfigReader("/res-list.txt");
		} catch (Exception e) {
		}

	}

	public static final void releaseResources() {
		try {
			resourceList.clear();
			resourceList = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Loads every image of the section from the package named after it, in section order, so
	 * getPackageImage can find them by name.
	 */
	public static final void loadPackage(String sectionName) {
		try {
			packNames = resourceList.getSection(sectionName);
			packImages = new Image[packNames.length];
			loadImages("/" + sectionName + ".pak",
					packImages, 0, packNames.length, 0, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null if no package is loaded or the name is not in it.
	 */
	public static final Image getPackageImage(String imagename) {

		if (null == packImages) {
			return null;
		}

		for (int n = 0; n < packNames.length; n++) {
			if (0 == imagename.compareTo("/" + packNames[n]
					+ ".png")) {

				if (null == packImages[n]) {
					System.out
							.println(" -------------------------------------------- error createImagePackage "
									+ imagename);
				}

				return packImages[n];
			}
		}
		return null;
	}

	/**
	 * Reads packNames, so it needs a loadPackage that succeeded first.
	 */
	public static final void clearPackages() {
		for (int n = 0; n < packNames.length; n++) {
			packImages[n] = null;
			packNames[n] = null;
		}
		packImages = null;
		packNames = null;
		System.gc();
		Thread.yield();
	}

	/**
	 * Scans each package named in the "package" section for the image. The position of the image
	 * within that section is its entry number in the pack.
	 */
	public static final Image findImage(String path) {
		String[] listSection = resourceList
				.getSection("package");

		for (int n = 0; n < listSection.length; n++) {
			String[] itemSection = resourceList.getSection(listSection[n]);
			for (int i = 0; i < itemSection.length; i++) {
				if (0 == path.compareTo("/" + itemSection[i]
						+ ".png")) {

					Image image = loadImage("/" + listSection[n]
							+ ".pak", i);
					if (null == image) {
						System.out
								.println(" ------------- error1 createImage "
										+ path);
					}
					return image;
				}
			}
		}
		System.out.println(" ------------ error2createImage " + path);
		return null;
	}

	/**
	 * Uses reload so the single entry is always read.
	 */
	public static final Image loadImage(String packageName, int idx) {
		Image[] tmpImg = new Image[1];
		Sprite.loadImages(packageName, tmpImg, idx, idx + 1, 0, true);
		return tmpImg[0];
	}

	public static final void loadImages(String packageName, Image[] dstImages,
			int first, int last, int firstDstIndex, boolean reload) {
		DataInputStream dis;
		try {
			// Without reload, the read is skipped when every destination slot in the range is
			// already filled.
			if (!reload) {
				boolean skip = true;
				for (int v = first; v < last; v++)
					if (dstImages[firstDstIndex + v] == null)
						skip = false;
				if (skip)
					return;
			}
			// Package files live under /b, whether or not the name starts with a slash.
			dis = new DataInputStream(
					GMIDlet.instance.getClass().getResourceAsStream(
							packageName.startsWith("/") ? "/b"
									+ packageName
									: "/b/" + packageName));
			// skip the package header
			dis.readInt();
			int count = 0;
			// Entries are read in order: those before first are skipped by their length, and the
			// rest up to last are decoded. An empty entry leaves its slot unchanged but still
			// moves the destination index on.
			for (int n = 0; n < last; n++) {
				int lenData = dis.readInt();
				if (n < first)
					dis.skipBytes(lenData);
				else {
					if (lenData > 0) {
						byte[] buf = new byte[lenData];
						dis.readFully(buf);
						dstImages[firstDstIndex + count] = null;
						dstImages[firstDstIndex + count] = Image
								.createImage(buf, 0, lenData);
					}
					count++;
				}
			}

			dis.close();
		} catch (Exception e) {
		}
	}

	private static InputStream openSprite(String name) throws IOException {
		return openResource(name, 0);
	}

	private static InputStream openFragment(String name) throws IOException {
		return openResource(name, 1);
	}

	private static InputStream openResource(String name, int type)
			throws IOException {
		// The section lists are read once and reused for every later sprite and fragment.
		if (null == resourceNames) {
			resourceNames = new String[2][];
			ConfigReader cfg = new ConfigReader("/res-list.txt");
			resourceNames[0] = cfg.getSection("sprite");
			resourceNames[1] = cfg
					.getSection("fragment");
			cfg.clear();
		}

		int resNr = -1;
		String pathExt = (0 == type) ? ".spr"
				: ".fgm";

		// The name must match "/" + entry + extension exactly, and the position found is the entry
		// number in the pack.
		for (int n = 0; n < resourceNames[type].length; n++) {
			if (0 == name.compareTo("/" + resourceNames[type][n] + pathExt)) {
				resNr = n;
				break;
			}
		}
		if (-1 == resNr) {
			return null;
		}

		String packageName = (0 == type) ? "/sprite.pak"
				: "/fragment.pak";
		DataInputStream dis;
		dis = new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream(
		packageName.startsWith("/") ? "/b"
				+ packageName : "/b/" + packageName)
		);
		// skip the package header
		dis.readInt();
		byte[] buf = null;
		// Walks entries up to the end of the section, keeping only the matching one, then returns
		// it as an in-memory stream.
		for (int n = 0; n < resourceNames[type].length; n++) {
			int lenData = dis.readInt();
			if (resNr == n) {
				if (lenData > 0) {
					buf = new byte[lenData];
					dis.readFully(buf);
				}
			} else {
				dis.skipBytes(lenData);
			}
		}
		dis.close();

		if (null == buf) {
			return null;
		}

		return new ByteArrayInputStream(buf);
	}

}
