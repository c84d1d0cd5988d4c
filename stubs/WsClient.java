// Stand-in for the java tool that the BYOA service delivers, built into java-tool.jar by
// stubs/start: it only prints the arguments it was handed. The real tool is not rebuilt.
package com.brivedex.rubicon.byoa.client;

import java.util.Arrays;

public class WsClient {

  public static void main(String[] args) {
    System.out.println("WsClient " + Arrays.toString(args));
  }
}
