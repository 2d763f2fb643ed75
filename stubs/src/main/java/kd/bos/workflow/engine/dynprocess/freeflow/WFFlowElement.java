/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowElement {

    private final String type;

    public WFFlowElement(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
