import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
    public static  int  up = 1;
    public static  int  down = 2;
    public static  int  left = 3;
    public static  int  right = 4;
    public static  int  fire = 5;
    public static  int  softLeft = 6;
    public static  int  softRight = 7;
    /**
     * Checks run in order and the first match wins, so a key mapped to a direction is never
     * reported as fire or a soft key.
     */
    public static int toAction(int key,Canvas canvas)
    {
        if(canvas.getGameAction(key)==Canvas.RIGHT || key==Canvas.KEY_NUM6)
        {
            return right;
        }
        else if(canvas.getGameAction(key)==Canvas.LEFT || key==Canvas.KEY_NUM4)
        {
            return left;
        }
        else if(canvas.getGameAction(key)==Canvas.UP || key==Canvas.KEY_NUM2)
        {
           return up;
        }
        else if(canvas.getGameAction(key)==Canvas.DOWN || key==Canvas.KEY_NUM8)
        {
           return down;
        }
        // codes -1 and -4 are left to the soft key checks below
        else if((canvas.getGameAction(key)==Canvas.FIRE || key==Canvas.KEY_NUM5) && key!=-1 && key!=-4)
        {
           return fire;
        }
        // raw left soft key codes used by different handsets
        else if(key==-21 || key==-1 || key==-6)
        {
           return softLeft;
        }
        
        // raw right soft key codes used by different handsets
        else if(key==-22 || key==-4 || key==-7)
        {
           return softRight;
        }
        // Zero means no action and differs from every action code above.
        return 0;

    }
}
