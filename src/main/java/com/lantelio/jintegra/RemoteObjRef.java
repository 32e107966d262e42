package com.lantelio.jintegra;

/**
 * A proxy of a remote COM object that keeps its Dispatch.
 */
public interface RemoteObjRef {
  Dispatch getJintegraDispatch();
}
