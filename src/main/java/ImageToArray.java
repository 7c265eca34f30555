/*
 * Lets the user pick an image and encodes it as a C byte array in a ".level" file, written next to
 * the image. The image is first turned into a grid of ARGB values indexed [x][y]. Up to four
 * distinct colours are then collected as a palette. Each group of four adjacent columns is walked
 * top to bottom, and every row is packed by calcByteValue into one byte. Rows that match the
 * previous group are skipped, and repeated bytes are run-length coded.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

public class ImageToArray {

	public static void main(String[] args) {
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			BufferedImage image;
			try {
			    image = ImageIO.read(file);
			    // Any other image type is redrawn into a 4-byte ABGR image, so the raster below is
			    // always backed by a DataBufferByte and has one of the two byte layouts handled.
			    if (image.getType() != BufferedImage.TYPE_3BYTE_BGR && image.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
			        BufferedImage abgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			        abgr.setRGB(0, 0, image.getWidth(), image.getHeight(), image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()), 0, image.getWidth());
			        image = abgr;
			    }
			 
			    final byte[] pixels = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
			    final int width = image.getWidth();
			    final int height = image.getHeight();
			    final boolean hasAlphaChannel = image.getAlphaRaster() != null;
			 
			    // The raster bytes are laid out row by row, so col advances fastest and row steps
			    // up each time col wraps at width.
			    int[][] result = new int[width][height];
			    if (hasAlphaChannel) {
			        final int pixelLength = 4;
			        for (int pixel = 0, row = 0, col = 0; pixel < pixels.length; pixel += pixelLength) {
			            int argb = 0;
			            // With alpha, each pixel takes four bytes in A, B, G, R order.
			            argb += (((int) pixels[pixel] & 0xff) << 24); // alpha
			            argb += ((int) pixels[pixel + 1] & 0xff); // blue
			            argb += (((int) pixels[pixel + 2] & 0xff) << 8); // green
			            argb += (((int) pixels[pixel + 3] & 0xff) << 16); // red
			            result[col][row] = argb;
			            col++;
			            if (col == width) {
			                col = 0;
			                row++;
			            }
			        }
			    } else {
			        // Without alpha, each pixel takes three bytes in B, G, R order, and alpha is
			        // forced to opaque.
			        final int pixelLength = 3;
			        for (int pixel = 0, row = 0, col = 0; pixel < pixels.length; pixel += pixelLength) {
			            int argb = 0;
			            argb += -16777216; // 255 alpha
			            argb += ((int) pixels[pixel] & 0xff); // blue
			            argb += (((int) pixels[pixel + 1] & 0xff) << 8); // green
			            argb += (((int) pixels[pixel + 2] & 0xff) << 16); // red
			            result[col][row] = argb;
			            col++;
			            if (col == width) {
			                col = 0;
			                row++;
			            }
			        }
			    }
			    
			    // Scans column by column and stops at the fourth distinct colour. Color(int) drops
			    // alpha, so colours differing only in alpha count as one.
			    ArrayList<Color> listaColores = new ArrayList<Color>();
			    for (int x = 0,y=0; listaColores.size()<4 && x<width; ){
			    	Color col = new Color(result[x][y]);
			    	if (listaColores.indexOf(col) < 0){
			    		listaColores.add(col);
			    	}
			    	y++;
			    	if (y==height){
			    		y=0;
			    		x++;
			    	}
			    }
			    
			    // Sorts by R+G+B from brightest to darkest. For example, black, white, red and
			    // blue sort as white, red, blue, black.
			    listaColores.sort(new Comparator() {
			        @Override
			        public int compare(Object o1, Object o2) {
			            Color c1 = (Color) o1;
			            Color c2 = (Color) o2;
			            return ( (c2.getRed() + c2.getBlue() + c2.getGreen()) -  (c1.getRed() + c1.getBlue() + c1.getGreen()));
			            
			        }
			    });
			    
			    // Moves the darkest colour to index 0, so the example becomes black, white, red,
			    // blue. Index 0 is the colour that encodes as zero bits.
			    Color colBlack = listaColores.get(listaColores.size()-1);
			    listaColores.remove(listaColores.size()-1);
			    listaColores.add(0, colBlack);
			    String levelData="";
			    // counter counts entries on the current output line, and counterTotal counts every
			    // array element. desp counts column groups passed since the last 200-based marker,
			    // and acumTrama counts pending repeats of lastNumber.
			    int counter=0, counterTotal=0, desp=0, acumTrama=0;
			    int lastNumber = -1;
			    // Each step reads columns x to x+3, so the width must be a multiple of four for
			    // every group to stay in range.
			    for (int x = 0,y=0; x<width; ){
			    	Color colA,colB,colC,colD;
			    	colA = colB = colC = colD = listaColores.get(0);
			    	// For the first group (x is 0), the previous group is taken as all palette
			    	// colour 0. Rows entirely in that colour are therefore skipped.
			    	if (x>2){
			    		colA = new Color(result[x-4][y]);
			    		colB = new Color(result[x-3][y]);
			    		colC = new Color(result[x-2][y]);
			    		colD = new Color(result[x-1][y]);
			    	}
			    	Color col1 = new Color(result[x][y]);
			    	Color col2 = new Color(result[x+1][y]);
			    	Color col3 = new Color(result[x+2][y]);
			    	Color col4 = new Color(result[x+3][y]);
			    	// Rows identical to the same row four columns left emit nothing and break any
			    	// run.
			    	if (col1.equals(colA) && col2.equals(colB) && col3.equals(colC) && col4.equals(colD) ){
			    		lastNumber = -1;
			    	}else{
			    		
			    	// Before the first change in a new group, any open run is flushed. Then the
			    	// number of groups advanced is emitted as desp+200.
			    	if (desp > 0){
			    		if (acumTrama > 0){
			    			levelData =levelData+","+(acumTrama+230);
			    			counterTotal++;
			    			counter++;
			    			acumTrama = 0;
			    			lastNumber = -1;
			    		}
			    		levelData =levelData+","+(desp+200);
			    		counterTotal++;
		    			desp = 0;
		    			acumTrama = 0;
		    			lastNumber = -1;
			    	}
			    	int number = calcByteValue(listaColores,new Color(result[x][y]), new Color(result[x+1][y]), new Color(result[x+2][y]),new Color(result[x+3][y]));
			    	// Runs are capped at 20 repeats and flushed as acumTrama+230, so a cap of 20
			    	// emits 250.
			    	if (lastNumber == number && acumTrama<20){
			    		acumTrama++;
			    	}else{
			    		if (acumTrama > 0){
			    			levelData =levelData+","+(acumTrama+230);
			    			counterTotal++;
			    			counter++;
			    			acumTrama = 0;
			    		}
			    		// A new byte is emitted with its row as y followed by the packed value.
			    		levelData =levelData+","+y+","+number;
			    		counterTotal += 2;
			    		counter++;
			    		lastNumber = number;
			    	}
			    	//Si es mas de 50 meter un salto de linea
			    	if (counter > 50){
			    		counter = 0;
			    		levelData =levelData+"\n";
			    	}
			    	}
			    	y++;
			    	if (y==height){
			    		y=0;
			    		// Each finished column group moves x by four and counts one more group in
			    		// desp.
			    		x+=4;
			    		desp++;
			    		// After 30 groups with no change, a marker of 230 is forced and desp
			    		// restarts.
			    		if (desp==30){
			    			if (acumTrama > 0){
				    			levelData =levelData+","+(acumTrama+230);
				    			counterTotal++;
				    			counter++;
				    			acumTrama = 0;
				    			lastNumber = -1;
				    		}
			    			levelData =levelData+","+(desp+200);
			    			counterTotal++;
			    			desp = 0;
			    		}
			    	}
			    }
			    if (acumTrama > 0){
	    			levelData =levelData+","+(acumTrama+230);
	    			counterTotal++;
	    			counter++;
	    			acumTrama = 0;
	    			lastNumber = -1;
	    		}
    			// A final 200 closes the data after any pending run.
    			levelData =levelData+",200";
    			counterTotal++;
    			// levelData always starts with a comma, which substring(1) drops.
    			System.out.println("OOOOMA: "+levelData.substring(1));
    			System.out.println("TOTAL: "+counterTotal);
    			// The ".png" suffix is stripped without regard to case, both for the file path and
    			// for the array name.
    			PrintWriter writer = new PrintWriter(file.getAbsolutePath().replaceAll("(?i)\\.png$", "")+".level", "UTF-8");
    			writer.println("extern const u8 "+file.getName().replaceAll("(?i)\\.png$", "")+"["+counterTotal+"];");
    			writer.println("const u8 "+file.getName().replaceAll("(?i)\\.png$", "")+"["+counterTotal+"]={");
    			writer.println(levelData.substring(1));
    			writer.println("};");
    			writer.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Packs four pixels into one byte. The pixel at position i (0 to 3) sets bit 7-i for palette
	 * index 1, bit 3-i for index 2, and both for index 3. Index 0 or a colour not in the palette
	 * adds nothing. For example, indices 1, 2, 3, 0 give 128 + 4 + 34 + 0 = 166.
	 */
	static int calcByteValue(ArrayList<Color> listaColores,Color col1,Color col2,Color col3,Color col4){
    	int number = 0;
    	int ind1 = listaColores.indexOf(col1);
    	int ind2 = listaColores.indexOf(col2);
    	int ind3 = listaColores.indexOf(col3);
    	int ind4 = listaColores.indexOf(col4);
    	if (ind1 == 1){
    		number+=(Math.pow(2, 7));
    	}else if (ind1 == 2){
    		number+=(Math.pow(2, 3));
    	}else if (ind1 == 3){
    		number+=(Math.pow(2, 7)+Math.pow(2, 3));
    	}
    	if (ind2 == 1){
    		number+=(Math.pow(2, 6));
    	}else if (ind2 == 2){
    		number+=(Math.pow(2, 2));
    	}else if (ind2 == 3){
    		number+=(Math.pow(2, 6)+Math.pow(2, 2));
    	}
    	if (ind3 == 1){
    		number+=(Math.pow(2, 5));
    	}else if (ind3 == 2){
    		number+=(Math.pow(2, 1));
    	}else if (ind3 == 3){
    		number+=(Math.pow(2, 5)+Math.pow(2, 1));
    	}
    	if (ind4 == 1){
    		number+=(Math.pow(2, 4));
    	}else if (ind4 == 2){
    		number+=(Math.pow(2, 0));
    	}else if (ind4 == 3){
    		number+=(Math.pow(2, 4)+Math.pow(2, 0));
    	}
    	return number;
    }
}
