/*
 * Calls SOAP web-service operations dynamically through Apache Axis, driven by a WSDL that is
 * parsed once when the object is constructed. To run invokeMethod, the code takes the first
 * service in the parsed symbol table and that service's first port with a SOAP address. It then
 * reads the operation's parameter list from the binding and converts each string argument to its
 * schema type. After the call it gathers the output values. The last non-Element output is
 * returned, and any text after "Code=" is kept in return_value, which getResult reads. getResult
 * therefore reflects only invokeMethod calls that have already run on the same instance.
 */
package com.cydarel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.ser.SimpleDeserializer;
import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.BaseType;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.ServiceEntry;
import org.apache.axis.wsdl.symbolTable.SymTabEntry;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Utils;

public class SOAPClient {
	// parser
	private Parser wsdlParser = null;

	/**
	 * Null until a response yields a value; it keeps an earlier value when a later string response
	 * contains no "Code=".
	 */
	private String return_value = null;
    // constructor
    public SOAPClient() throws Exception {
    	wsdlParser = new Parser();
    	// The WSDL is fetched and parsed here, so construction needs the network and throws if the
    	// fetch or parse fails. Settings' service, when set, is the base address of the service.
    	String service = Settings.getInstance().getService();
    	wsdlParser.run((service == null || service.length() == 0 ? "https://voting.example/" : service)
    			+ "webservice/webvoting.asmx?wsdl");
    }

    /**
     * parameters must hold one string per IN or INOUT parameter, in the order the WSDL declares
     * them.
     */
    public String invokeMethod(String operationname,
                               String[] parameters) throws Exception {
        String result = null;
        // Get the service.
        Service service = getService();
 
        org.apache.axis.client.Service wsdlService =
                new org.apache.axis.client.Service(wsdlParser, service.getQName());

        Vector arguments = new Vector();

        Port port = selectPort(service.getPorts());

        Call call = wsdlService.createCall(QName.valueOf(port.getName()), QName.valueOf(operationname));

        ((org.apache.axis.client.Call)call).setTimeout(new Integer(20*60*1000));
        ((org.apache.axis.client.Call)call).setProperty("DeserializeCurrentElement", Boolean.TRUE);

        // This stores the mode (in/out) and the name of our parameter
        Vector outputNames = new Vector();
        Vector inputNames = new Vector();
        Vector inputParams = new Vector();
        // inputNames and inputParams are filled in step, so index i in both refers to the same
        // WSDL parameter as parameters[i].
        getParameters(operationname, inputNames, inputParams, outputNames);
        
        // For example, an operation with two inputs called with three strings fails here with
        // "Need 2 arguments!" before any network call.
        if (inputNames.size() != parameters.length) {
            throw new RuntimeException("Need " + inputNames.size() + " arguments!");
        }

        // Iterate through the parameters then store the value in a series of vectors
        for (int i = 0; i < inputNames.size(); ++i) {
            // The value passed in for this parameter
            String arg = parameters[i];

            // This is the input parameters
            Parameter param = (Parameter)inputParams.get(i);
            
            Object value = getParamData((org.apache.axis.client.Call)call, param, arg);
            arguments.add(value);
        
        }

        // Invoke the web service call here        
        
        Object retObj = call.invoke(arguments.toArray());

        // collect the output values
        Map outputParams = call.getOutputParams();
        // Maps each output name to its value; the first name falls back to the call's return value
        // when the output-parameter map has no entry for it.
        HashMap outputHash = new HashMap();
        for (int i = 0; i < outputNames.size(); ++i) {
            String output = (String)outputNames.get(i);
            Object outputOut = outputParams.get(output);
            if (outputOut == null && i == 0) {
                outputHash.put(output, retObj);
            } else {
                outputHash.put(output, outputOut);
            }
        }
        // result and return_value end up holding whichever non-Element value is visited last;
        // HashMap order is unspecified, so with several outputs that choice is not fixed.
        Set st = outputHash.entrySet();
        for (Iterator it = st.iterator(); it.hasNext(); ) {
            Map.Entry me = (Map.Entry)it.next();
            Object obj = me.getValue();
            // Element outputs are printed to standard output and do not change result or
            // return_value.
            if(obj instanceof org.w3c.dom.Element){
            	org.w3c.dom.Element el = (org.w3c.dom.Element)obj;
				org.apache.axis.utils.XMLUtils.ElementToStream(el, System.out);
            }else{
            	
            	Util.appendToLogFile("SOAP response " + obj, true);
            	
            	// Only Long and String values are handled here; any other non-Element type makes
            	// the String cast throw.
            	result = (obj instanceof Long) ? obj.toString() : (String)obj;
            	
	            if(obj instanceof Long){
	            	return_value = ((Long)obj).toString();
	            }else{
	            	
	            	String obj_string = (String)obj;
	            	
	            	// Skipping the five characters of "Code=" means "xCode=abc" yields "abc".
	            	int i = (obj_string == null) ? -1 : obj_string.indexOf("Code=");
	            	
	            	if(i != -1){
	            		return_value = obj_string.substring(i+5);            		
	            	}
	            	
	            }
            }
        }
        
        return result;
    }
    
    public String getResult(){
    	return return_value;    	
    }

    /**
     * Appends to the caller's vectors without clearing them, so callers should pass empty vectors.
     */
    public void getParameters(String operationname, Vector<Object> inputNames, Vector<Object> inputParams, Vector<Object> outputNames) throws Exception {
        Service service = getService();
        Port port = selectPort(service.getPorts());
        Binding binding = port.getBinding();

        // get that binding entry
        BindingEntry entry = wsdlParser.getSymbolTable().getBindingEntry(binding.getQName());
        Parameters parameters = null;
        // Operations are matched by name only, and the first match in the key set wins.
        Set set = entry.getParameters().keySet();
        boolean found = false;
        // find the appropiate operation that we want to perform then get its parameters
        for (Operation oper: (Set<Operation>)set) {
            if (oper.getName().equals(operationname)) {
                parameters = (Parameters)entry.getParameters().get(oper);
                found = true;
                break;
            }
        }
        
        if (!found || parameters == null) {
            throw new RuntimeException(operationname + " was not found.");
        }

        // IN parameters become inputs, OUT parameters become outputs, and INOUT parameters are
        // added to both lists.
        for (int i = 0; i < parameters.list.size(); ++i) {
            Parameter p = (Parameter)parameters.list.get(i);

            if (p.getMode() == Parameter.IN) {
                inputNames.add(p.getQName().getLocalPart());
                inputParams.add(p);
            } else if (p.getMode() == Parameter.OUT) {
                outputNames.add(p.getQName().getLocalPart());
            } else if (p.getMode() == Parameter.INOUT) {
                inputNames.add(p.getQName().getLocalPart());
                inputParams.add(p);
                outputNames.add(p.getQName().getLocalPart());
            }
        }

        // Any return parameter is added after all OUT and INOUT names.
        if (parameters.returnParam != null) {
            outputNames.add(parameters.returnParam.getQName().getLocalPart());            
        }
    }

    /**
     * Converts strings only for built-in schema base types, using the type's Axis
     * SimpleDeserializer (makeValue) to produce a typed value; complex types fall through to the
     * exception.
     */
    private Object getParamData(org.apache.axis.client.Call call, Parameter parameter, String strData) throws Exception {
        Object argument;
        QName xmlType = Utils.getXSIType(parameter);
        TypeEntry type = parameter.getType();

        if (type instanceof BaseType && ((BaseType)type).isBaseType()) {

        	Deserializer simpleDeser = call.getTypeMapping().getDeserializer(xmlType).getDeserializerAs("Axis SAX Mechanism");
            if (simpleDeser instanceof SimpleDeserializer) {
                SimpleDeserializer deser = (SimpleDeserializer)simpleDeser;
                argument = deser.makeValue(strData);                
                return argument;
            }
        }

        throw new RuntimeException("don't know how to convert '"
                + strData + "' into " + call);

    }

    /**
     * On failure this prints the message and ends the JVM through System.exit, so the trailing
     * null is returned only if exit does not stop the thread.
     */
    public Set getOperations() {
        try {
            Service service = getService();
            Port port = selectPort(service.getPorts());
            Binding binding = port.getBinding();
            // get that binding entry
            BindingEntry entry = wsdlParser.getSymbolTable().getBindingEntry(binding.getQName());
            return entry.getOperations();
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }

        return null;
    }

    /** Get the first service object found in the WSDL symbol table, or null if there is none.
     */
    public Service getService() {
        // Each symbol-table value is a vector of entries sharing a QName; the first ServiceEntry
        // found is used, and the unspecified map order decides which one when the WSDL has
        // several.
        Set symbols = wsdlParser.getSymbolTable().getHashMap().entrySet();
        for (Iterator it = symbols.iterator(); it.hasNext(); ) {
            Map.Entry symbol = (Map.Entry)it.next();
            Vector v = (Vector)symbol.getValue();
            for (int i = 0; i < v.size(); ++i) {
                SymTabEntry entry = (SymTabEntry)v.elementAt(i);
                if (ServiceEntry.class.isInstance(entry)) {
                    return ((ServiceEntry)entry).getService();
                }
            }
        }

        return null;
    }

    /**
     * Returns the first port that has a SOAPAddress extensibility element, or null if none does;
     * with several such ports, map order decides which is returned.
     */
    public Port selectPort(Map ports) throws Exception {
        for (String name: (Set<String>)ports.keySet()) {
            Port port = (Port)ports.get(name);

            List extElems = port.getExtensibilityElements();
            for (int i = 0; extElems != null && i < extElems.size(); ++i) {
                if (extElems.get(i) instanceof SOAPAddress) {
                    return port;
                }
            }
        }

        return null;
    }
    
}
