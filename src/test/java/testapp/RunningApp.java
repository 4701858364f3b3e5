package testapp;

import java.io.File;

/** An application to start the agent in: it runs until the file named by its argument exists. */
public class RunningApp {

    public static void main(String[] args) throws Exception {
        System.out.println("app running");
        File stop = new File(args[0]);
        while (!stop.exists()) {
            Thread.sleep(50);
        }
        System.out.println("app done");
    }
}
