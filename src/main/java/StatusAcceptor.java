/**
 * Declares one callback that receives a status message string.
 */
public interface StatusAcceptor
{
  public void statusMsg(String msg);
}
