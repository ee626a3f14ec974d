import Serialio.SerialPortLocal;

/**
 * Creates an LED only for each status signal the port reports as supported, then starts a polling
 * task that reports signal changes back through the Event methods.
 */
class SerialPortMonitor  implements SerialPortEvents
{
  private SerialPortLed LedDSR,LedCTS,LedCD;  //set values draw leds
  private SerPortMonTsk m;  // background thread to monitor signals
  
  protected JavaTerm w;
  private boolean supSigCTS=false;  // supported by com port and os
  private boolean supSigCD=false;   // supported by com port and os
  private boolean supSigDSR=false;   // supported by com port and os
  private boolean showControls = false; // by default don't show signal leds

  public SerialPortMonitor(JavaTerm w, SerialPortLocal p, int interval)
  {
    // only create leds for the status signals the port supports
    
    if(p.isSupported("sigDSR"))
      {
        supSigDSR=true;
        LedDSR=new SerialPortLed(w,w.labelDSR);
      }

    if(p.isSupported("sigCTS"))
      {
        supSigCTS=true;
        LedCTS=new SerialPortLed(w,w.labelCTS);
      }

    if(p.isSupported("sigCD"))
      {
        supSigCD=true;
        LedCD=new SerialPortLed(w,w.labelCD);
      }

      
    this.w=w;  //assign this jTerm instance to monitor
    
    // The task starts only after the LEDs and w are assigned, so its first poll never sees an
    // unset field.
    m=new SerPortMonTsk(this,p);  // Thread to poll signal leds
    m.setInterval(interval);  // polling interval
    m.start();

  }

  /**
   * LedCTS exists only when the port supports sigCTS, so this must be called only for a supported
   * signal.
   */
  public void EventCTS(int state)
  {
    LedCTS.setState(state);
  }

  public void EventDSR(int state)
  {
    LedDSR.setState(state);
  }

  public void EventCD(int state)
  {
    LedCD.setState(state);
  }

  public void DrawStatus()
  {
    //  refresh signal leds
    m.checkSignals();
  }

  public void abort()
  {
    m.abort();
  }

  public void join(int tmo) throws InterruptedException
  {
    m.join(tmo);
  }

  public void erase(){
    if(supSigCD) LedCD.erase();
    if(supSigCTS) LedCTS.erase();
    if(supSigDSR) LedDSR.erase();
  }

}
