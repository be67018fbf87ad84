package com.brivatia.pgymanager.bean;

/**
 * web.json of the local web package: its version and the index page.
 */
public class WebInfo {
    private String version;
    private Model model;

    public String getVersion() {
        return version;
    }

    public Model getModel() {
        return model;
    }

    public static class Model {
        private String index;

        public String getIndex() {
            return index;
        }
    }
}
