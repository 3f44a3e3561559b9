package net.obnevex.naru.api.model;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NToElement;

/**
 * A tool as offered to the model.
 */
public interface NaruToolDefinition extends NToElement {

    /**
     * OpenAI form: {type:"function", function:{name, description, parameters:{JSON schema}}}.
     */
    @Override
    NElement toElement();
}
