package cn.galvilio.icdevicemanager.model.data;

/**
 * One point of the centre of gravity that a balance scale reports.
 */
public class ICCoordData
{
    /**
     * Nothing is checked or converted; each value is kept exactly as set.
     */
    private long time;
    private int x;
    private int y;

    public void setTime(long time)
    {
        this.time = time;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public long getTime()
    {
        return time;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }
}
