import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The introScreen class implements the introductory screen that the 
 * application shows when it is launched.
 */
class IntroScreen extends Canvas {

    Image logo = null;
    short logoX = 0;
    short logoY = 0;
    boolean hasLogo = true;
    
    /** 
     * Instantiates introScreen and loads and draws the logo       
     */
   
    public IntroScreen() {
        try {                                                                          
            logo = Image.createImage("/res/softex_bw.png");
            
            //Centre the image on the canvas
            logoY = (short) ((getHeight() - logo.getHeight()) / 2);
            logoX = (short) ((getWidth() - logo.getWidth()) / 2);
        } catch (Exception e) {

            //If the logo could not be loaded, note it
            hasLogo = false;
        
            // If createImage fails, logoY is still 0, so the title is placed near mid-height
            // instead of off the top.
            if (logoY == 0) {
            	logoY = (short) (getHeight() / 2);
            }
        } 
    }
    
    /**
     * The paint method draws the logo and shows the application
     * title
     */
    
    public void paint(Graphics g) {
        
        //Clear canvas
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        //Write title and logo
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // The title is anchored 20 pixels above the logo's top edge.
        g.drawString(" F I V E R ", (getWidth() / 2), logoY - 20, Graphics.HCENTER | Graphics.TOP);
        if (hasLogo) 
            g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
    }

}
