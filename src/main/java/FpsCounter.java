/**
 * Counts paint calls and returns the number counted over the last full second or more.
 */
public final  class FpsCounter {

private static long lastTime;
private static long elapsed=0;
private static int frameCount;
private static int fps;

public static int updateFps(){
 
long time = System.currentTimeMillis();
long deltaTime = time-lastTime;
lastTime = time;
elapsed += deltaTime; 
frameCount++;
if(elapsed>=1000){
fps = frameCount;
frameCount = 0;
elapsed = 0;}
return fps;

}
}
