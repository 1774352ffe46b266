/*
 * Runs survey logic scripts inside a single Rhino context and one shared global scope, interpreted
 * (optimization level -1) as JavaScript 1.7. Context.enter binds the context to the constructing
 * thread, so calls belong on that thread. surveyInit evaluates script that defines globals.
 * sectionInit evaluates section logic and calls a global function named after the section to get
 * the next section id. execPreprocessor evaluates a script that must yield a function and calls
 * it. getCustomVariables reads the global customVariableList as JSON.
 */
package net.welnebex.android.service;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

import org.json.JSONArray;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RhinoJavaScript {

	private Context context;
	private Scriptable globalScope;

	public enum Logic {Logic, ShowHideLogic}

	public RhinoJavaScript() {


		// Get a Rhino context.
		context   = Context.enter();

		// Switch interpreter to interpreter mode.
		context.setOptimizationLevel(-1);
		context.setLanguageVersion(Context.VERSION_1_7);
		globalScope = context.initStandardObjects();
	}
    protected void finalize() { Context.exit(); }

	public void surveyInit(final String surveyLogic) throws Exception {
		context.evaluateString(globalScope, surveyLogic,"surveyLogic",1, null);
	}

	public int sectionInit(final String sectionLogic, final Logic logic, final long currentSectionId, final String surveyString, final String responseString) throws Exception {
		// Evaluating this adds its definitions to the shared global scope, which the lookup below
		// relies on.
		Scriptable sectLogObj = (Scriptable) context.evaluateString(globalScope,sectionLogic,"sectionLogic",1, null);

		String logicFuncName;
		if(logic == Logic.Logic)
		{
			// For example, section id 12 gives "logic_12", or "showHide_logic_12" for
			// ShowHideLogic. The function must exist in the global scope, otherwise the
			// BaseFunction cast fails.
			logicFuncName = "logic_"+ currentSectionId;
		}
		else
		{
			logicFuncName = "showHide_logic_"+ currentSectionId;
		}
		BaseFunction logicFunc = (BaseFunction) globalScope.get(logicFuncName, globalScope);
        // The survey is wrapped as ('...') with single quotes escaped, so ab'c becomes ('ab\'c').
        // The response string is passed unchanged.
        final String[] args = {"('"+surveyString.replace("'", "\\'")+"')",responseString};
		
		ScriptableObject logicResult = (ScriptableObject) logicFunc.call(context, logicFunc.getParentScope(), null, args);
		// JavaScript numbers come back as Double, so the returned object needs a numeric id: for
		// example, 7.0 gives 7.
		Double nextSectionId = (Double) logicResult.get("id", logicResult);
		return nextSectionId.intValue();
	}

	public String execPreprocessor(String preprocessor, Survey survey, Section sec) throws Exception {

		// The last expression of the preprocessor script must be a function, or this cast fails.
		BaseFunction preprocessorFunc = (BaseFunction) context.evaluateString(globalScope,preprocessor,"sectionLogic",1, null);

		JSONArray surveys = new JSONArray();
		surveys.put(survey.toJSONObj());
        // The survey is passed as a one-element JSON array, followed by its response JSON.
        final String[] args = {surveys.toString(), survey.getResponse().toString()};

		String processed = (String) preprocessorFunc.call(context,preprocessorFunc.getParentScope(),null,args);
		if(processed == null)
			processed = "";
		return processed;
	}

	public String getCustomVariables() throws Exception {
		// Relies on customVariableList having been defined by an earlier script in the same global
		// scope.
		String func = "function getCustomVars(){return JSON.stringify(customVariableList);}";
		BaseFunction getCustomVarsFunc = (BaseFunction) context.evaluateString(globalScope,func,"getCustomVars",1, null);
        final String[] args = {};
		String customVars = (String) getCustomVarsFunc.call(context,getCustomVarsFunc.getParentScope(),null,args);
		return customVars.toString();
	}
}
