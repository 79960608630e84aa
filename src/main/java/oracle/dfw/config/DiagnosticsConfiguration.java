/*
 * Holds the Diagnostics Framework settings in memory and moves them between three forms: a
 * schema-validated XML document read by parseDiagnosticsConfiguration, an XML document written by
 * createDiagnosticsConfiguration, and a name-to-value map used by getAttributes, setAttributes and
 * sync. The constructor configures the shared DocumentBuilderFactory for namespace-aware
 * validation against the bundled XSD, and both XML methods obtain their builders from it. The
 * getters, the XML methods and setAttributes read and write the configuration fields while holding
 * _config_sync. Parsing and applied attribute changes both report through
 * DiagnosticsEventManager.notifyListeners with a DiagnosticsConfigurationChangedEvent. sync
 * compares this object with another instance and sends the differences through setAttributes, so
 * that path raises the same event.
 */
package oracle.dfw.config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.dfw.common.DiagnosticsEventManager;
import oracle.dfw.impl.common.MapUtils;
import oracle.dfw.sampling.DumpSamplingArchive;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * The DiagnosticsConfiguration contains the options that are set to control the Diagnostics Framework.
 * It can be read from and written to a diagnosticsConfiguration XML file.
 * A full Diagnostics Framework configuration is defined by the diagnostic_config.xsd file.
 * This defines the grammar for a diagnosticsConfiguration XML file.
 */
public class DiagnosticsConfiguration {
    
    /**
     * Prepares m_schemaFactory so that every later parse validates against the schema resource at
     * SCHEMA_FILE. The field initializer has already built the factory before this body runs. If
     * the resource cannot be found on the class path, the constructor throws with code DFW-40200
     * and the schema path, so no instance exists without a schema.
     */
    public DiagnosticsConfiguration() throws DiagnosticsConfigurationException {

        // setup schema and validation
        m_schemaFactory.setNamespaceAware(true);
        // Validation plus the schema-language attribute set below makes the parser validate
        // against an XML Schema rather than a DTD. The JAXP schemaLanguage property applies to a
        // validating, namespace-aware factory, which is why these two settings come first.
        m_schemaFactory.setValidating(true);

        // do not resolve external entities while parsing configuration files
        try {
            // Turning off external general and parameter entities stops the parser from fetching
            // outside content referenced from a configuration file. A parser that rejects a
            // feature raises ParserConfigurationException, which is ignored, so construction still
            // succeeds with its default entity handling. If the first call fails, the second is
            // not attempted.
            m_schemaFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            m_schemaFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e) {
            // the parser does not support these features; keep its defaults
        }

        m_schemaFactory.setAttribute(JAXP_SCHEMA_LANGUAGE, "http://www.w3.org/2001/XMLSchema");
        // The class-path lookup runs inside doPrivileged so that, under a security manager,
        // resource access is checked against this code's own permissions rather than its callers'.
        // getClass() here is the anonymous action class, which has the same package and class
        // loader, so the absolute SCHEMA_FILE path resolves as it would from this class.
        URL defaultSchema = AccessController.doPrivileged(new PrivilegedAction<URL>() {
        	public URL run()
        	{
        		return getClass().getResource(SCHEMA_FILE);
        	}
        });
        
        // The schema location is handed to the factory as a URL string. A missing resource is a
        // hard failure rather than a fallback to parsing without a schema.
        if (defaultSchema != null)
            m_schemaFactory.setAttribute(JAXP_SCHEMA_SOURCE, defaultSchema.toString());
        else
            throw new DiagnosticsConfigurationException("DFW-40200", SCHEMA_FILE);
    }
	
    
	/**
	 * Parse a diagnostics_config.xml from an InputStream
	 * 
	 * @param confStream InputStream to parse from.
	 * @exception DiagnosticsConfigurationException an error occurred setting up or reading from the configuration file.
	 */
	public synchronized void parseDiagnosticsConfiguration(InputStream confStream) throws DiagnosticsConfigurationException {
		
		// parse the file
		Document document = null;
		// The handler records errors instead of throwing, so parse() can return a document even
		// when it failed validation. The check after the try block turns a recorded error into the
		// same DFW-40201 exception used for I/O and parser failures.
		ConfigErrorHandler errorHandler = new ConfigErrorHandler();
        
		try {
		    // A new DocumentBuilder is made per call from the shared factory. Callers are
		    // serialized by the synchronized method, and this builder's error handler belongs to
		    // this parse only.
		    DocumentBuilder parser = m_schemaFactory.newDocumentBuilder();
		    parser.setErrorHandler(errorHandler);
		    document = parser.parse(confStream);
		}
		catch (Exception e) {
			throw new DiagnosticsConfigurationException("DFW-40201", e);
		}
		
		// Only the last error or fatal error seen is reported, because ConfigErrorHandler
		// overwrites its single field each time.
		if (errorHandler.getException() != null)
		{
		    throw new DiagnosticsConfigurationException("DFW-40201", errorHandler.getException());
		}
		
		// if we got a document, extract the data
		if (document != null)
		{
			// The root is expected to be diagnosticsConfiguration. Its children are located with
			// getElementsByTagName, which searches the whole subtree by tag name, not just direct
			// children.
			Element config = document.getDocumentElement();
			if (config == null) throw new DiagnosticsConfigurationException("DFW-40201");
			
			// extract all of the needed nodes
			NodeList nodes;
			
			// incidentCleanup is treated as required. Only the first match is used, and its
			// maxTotalIncidentSize attribute is parsed below.
			nodes = config.getElementsByTagName("incidentCleanup");
			Element incidentCleanup = (Element)nodes.item(0);

			// tempDirCleanup is optional. When it is absent, item(0) returns null and the current
			// temp directory values are kept.
			nodes = config.getElementsByTagName("tempDirCleanup");
			Element tempDirCleanup = null;
			if (nodes != null) tempDirCleanup = (Element)nodes.item(0);
			
			// Every field write below happens under _config_sync, so getters, getAttributes and
			// createDiagnosticsConfiguration cannot interleave with these updates.
			synchronized(_config_sync)
			{
				// Integer.parseInt throws NumberFormatException on an empty or non-numeric value,
				// and that exception leaves this method unwrapped.
				m_maxTotalIncidentSize = Integer.parseInt(incidentCleanup.getAttribute("maxTotalIncidentSize"));
				
				if (tempDirCleanup != null)
				{
				    // maxSize is in MB and interval in seconds. This matches
				    // getTempDirMaxSizeInBytes and getTempDirIntervalInMilli, which scale them.
				    m_tempDirMaxSize = Long.parseLong(tempDirCleanup.getAttribute("maxSize"));
				    m_tempDirInterval = Long.parseLong(tempDirCleanup.getAttribute("interval"));
				}
				
				nodes = config.getElementsByTagName("incidentCreation");
				Element incidentCreation = (Element)nodes.item(0);
				
				// Boolean.parseBoolean yields true only for "true" in any letter case. Anything
				// else, including an empty value, yields false.
				m_incidentCreationEnabled = Boolean.parseBoolean(incidentCreation.getAttribute("incidentCreationEnabled"));
				m_logDetectionEnabled = Boolean.parseBoolean(incidentCreation.getAttribute("logDetectionEnabled"));
				
				m_floodControlEnabled = Boolean.parseBoolean(incidentCreation.getAttribute("floodControlEnabled"));
				m_floodControlIncidentCount = Integer.parseInt(incidentCreation.getAttribute("floodControlIncidentCount"));
				m_floodControlIncidentTimePeriod = Integer.parseInt(incidentCreation.getAttribute("floodControlIncidentTimePeriod"));
								
				// get the value of m_reservedMemoryKB only if one exists. Otherwise, keep the default value.
				String rmStr = incidentCreation.getAttribute("reservedMemoryKB");
				// DOM getAttribute returns an empty string for an attribute that is not present,
				// so the length test is what keeps the current value (512 KB unless changed).
				if (rmStr != null && rmStr.length() > 0)
				{
					m_reservedMemoryKB = Integer.parseInt(rmStr);
				}
				
				m_uncaughtExceptionDetectionEnabled = Boolean.parseBoolean(incidentCreation.getAttribute("uncaughtExceptionDetectionEnabled"));
				
				// threadDump is optional. Without the element, m_threadDumpUseExternalCommands
				// keeps its current value.
				nodes = config.getElementsByTagName("threadDump");
				Element threadDump = (Element)nodes.item(0);
				// get the value of m_threadDumpUseExternalCommands only if one exists. Otherwise, keep the default value.
				if (threadDump != null)
				{
					String tdStr = threadDump.getAttribute("useExternalCommands");
					if (tdStr != null)
					{
					    m_threadDumpUseExternalCommands = Boolean.parseBoolean(tdStr);
					}
				}
				
				// dumpSampling is optional, but when present all three of its attributes are read.
				// minHealthyPeriod is in seconds, since
				// getDumpSamplingMinimumHealthyPeriodInMillis multiplies it by 1000.
				nodes = config.getElementsByTagName("dumpSampling");
				Element dumpSampling = (Element)nodes.item(0);
				if (dumpSampling != null)
				{
				    m_dumpSamplingEnabled = Boolean.parseBoolean(dumpSampling.getAttribute("enabled"));
				    m_dumpSamplingIdleWhenHealthy = Boolean.parseBoolean(dumpSampling.getAttribute("idleWhenHealthy"));
				    m_dumpSamplingMinimumHealthyPeriod = Long.parseLong(dumpSampling.getAttribute("minHealthyPeriod"));
				    
				    // dumpSample elements are searched only beneath dumpSampling. Each one with a
				    // non-empty sampleName becomes a DumpSampleInfo keyed by that name, and the
				    // rest are skipped.
				    nodes = dumpSampling.getElementsByTagName("dumpSample");
				    if (nodes != null)
				    {
				        for (int i = 0; i < nodes.getLength(); i++)
				        {
				            Element dumpSample = (Element)nodes.item(i);
				            String name = dumpSample.getAttribute("sampleName");
				            if (name != null && name.length() > 0)
				            {
				                DumpSampleInfo di = new DumpSampleInfo();
				                di.setSampleName(name);
				                String diagnosticDumpName = dumpSample.getAttribute("diagnosticDumpName");
				                // A sample may not use the dump name returned by
				                // DumpSamplingArchive.getDiagnosticDumpName(). The exception
				                // carries the offending name with code DFW-40210.
				                if (diagnosticDumpName != null && diagnosticDumpName.equals(DumpSamplingArchive.getDiagnosticDumpName()))
				                {
				                    // this dump name is reserved by the dump sampling archive
				                    throw new DiagnosticsConfigurationException("DFW-40210", diagnosticDumpName);
				                }
				                di.setDiagnosticDumpName(diagnosticDumpName);
				                di.setAppName(dumpSample.getAttribute("appName"));
				                di.setSamplingInterval(Long.parseLong(dumpSample.getAttribute("samplingInterval")));
				                di.setRotationCount(Long.parseLong(dumpSample.getAttribute("rotationCount")));
				                di.setToBeDumpedImplicitly(Boolean.parseBoolean(dumpSample.getAttribute("dumpedImplicitly")));
				                di.setToAppend(Boolean.parseBoolean(dumpSample.getAttribute("toAppend")));
				                di.setSyncClock(Boolean.parseBoolean(dumpSample.getAttribute("syncClock")));
				                
				                // Arguments become a name-to-value map. An argument with an empty
				                // name is dropped, and a later argument with the same name
				                // replaces an earlier one. For example, arguments a=1, =2, a=3
				                // leave {a=3}.
				                NodeList dumpArgs = dumpSample.getElementsByTagName("dumpArgument");
				                if (dumpArgs != null && dumpArgs.getLength() > 0)
				                {
				                    HashMap<String, String> args = new HashMap<String, String>(1);
				                    for (int j = 0; j < dumpArgs.getLength(); j++)
				                    {
				                        Element elm = (Element)dumpArgs.item(j);
				                        String argName = elm.getAttribute("name");
				                        String argValue = elm.getAttribute("value");
				                        if (argName != null && argName.length() > 0)
				                        {
				                            args.put(argName, argValue);
				                        }
				                    }
				                    // setDumpArguments is called only when at least one named
				                    // argument survived. A sample with no usable arguments keeps
				                    // whatever DumpSampleInfo holds by default.
				                    if (args.size() > 0)
				                    {
				                        di.setDumpArguments(args);
				                    }
				                }
				                
				                // Samples are added to m_dumpSamples without clearing it first.
				                // Entries from an earlier parse or setAttributes stay unless a
				                // sample of the same name replaces them. Such a replacement keeps
				                // its original position in the LinkedHashMap order.
				                m_dumpSamples.put(name, di);
				            }
				        }
				    }
				}
				
				// filter elements are collected from anywhere in the document, each mapping its id
				// attribute to its pattern attribute. They are merged into the existing map, and a
				// repeated id keeps the last pattern read.
				nodes = config.getElementsByTagName("filter");
				if(nodes.getLength() > 0) {
					for(int i =0; i < nodes.getLength(); i++) {
						Element filter = (Element)nodes.item(i);
						m_problemKeyFilters.put(filter.getAttribute("id"), filter.getAttribute("pattern"));
					}
				}

				// Listeners are notified while _config_sync is still held. The event carries only
				// this configuration, not the map of changed names that setAttributes sends.
				DiagnosticsEventManager.notifyListeners(new DiagnosticsConfigurationChangedEvent(this));
			}
		}
		else
		{
			// Covers the case where parse() returned no document without throwing, reported with
			// the same code as a parse failure.
			throw new DiagnosticsConfigurationException("DFW-40201");
		}
	}
	
    /**
     * Create a diagnostics_config.xml file with the current configuration contents, and write it to the specified OutputStream.
     * 
     * @param out OutputStream to write to.
     * @exception DiagnosticsConfigurationException an error occurred building or writing the configuration.
     */
	public synchronized void createDiagnosticsConfiguration(OutputStream out) throws DiagnosticsConfigurationException {
		
	    Document document = null;
		
        try {
            // The builder is used only for its DOMImplementation, to create an empty namespaced
            // document. The factory's validation settings play no part in what is written.
            DocumentBuilder parser = m_schemaFactory.newDocumentBuilder();
            // A null doctype yields a document whose root is diagnosticsConfiguration in
            // DIAGNOSTICS_NAMESPACE. Any failure here is wrapped with code DFW-40202.
            document = parser.getDOMImplementation().createDocument(DIAGNOSTICS_NAMESPACE, "diagnosticsConfiguration", null);
        }
        catch (Exception e) {
            throw new DiagnosticsConfigurationException("DFW-40202", e);
        }
        
        // if we got a document, fill in the data
        if (document != null)
        {
            Element config = document.getDocumentElement();
            if (config == null) throw new DiagnosticsConfigurationException("DFW-40202");
            
            // These are set as plain attributes so the serialized root element carries explicit
            // declarations for the default namespace and the xs prefix.
            config.setAttribute("xmlns",
                    DIAGNOSTICS_NAMESPACE);
            config.setAttribute("xmlns:xs",
                    "http://www.w3.org/2001/XMLSchema-instance");
            
            // Child elements are created and appended before taking _config_sync, in the order
            // incidentCleanup, incidentCreation, tempDirCleanup, threadDump, dumpSampling,
            // problemKeyFilters. Only their attributes depend on the configuration.
            Element incidentCleanup = document.createElementNS(DIAGNOSTICS_NAMESPACE, "incidentCleanup");
            config.appendChild(incidentCleanup);
            
            Element incidentCreation = document.createElementNS(DIAGNOSTICS_NAMESPACE, "incidentCreation");
            config.appendChild(incidentCreation);
            
            Element tempDirCleanup = document.createElementNS(DIAGNOSTICS_NAMESPACE, "tempDirCleanup");
            config.appendChild(tempDirCleanup);

            Element threadDump = document.createElementNS(DIAGNOSTICS_NAMESPACE, "threadDump");
            config.appendChild(threadDump);
            
            Element dumpSampling = document.createElementNS(DIAGNOSTICS_NAMESPACE, "dumpSampling");
            config.appendChild(dumpSampling);
            
            Element problemKeyFilters = document.createElementNS(DIAGNOSTICS_NAMESPACE, "problemKeyFilters");
            config.appendChild(problemKeyFilters);

            
            // All values are copied into the DOM under one hold of _config_sync. The written file
            // is therefore a snapshot that setAttributes or a parse cannot change part way
            // through.
            synchronized(_config_sync)
            {
                incidentCleanup.setAttribute("maxTotalIncidentSize", Integer.toString(m_maxTotalIncidentSize));
                
                // tempDirCleanup is always written with both values, even though the reader treats
                // the element as optional.
                tempDirCleanup.setAttribute("maxSize", Long.toString(m_tempDirMaxSize));
                tempDirCleanup.setAttribute("interval", Long.toString(m_tempDirInterval));
                
                
                incidentCreation.setAttribute("incidentCreationEnabled", Boolean.toString(m_incidentCreationEnabled));
                incidentCreation.setAttribute("logDetectionEnabled", Boolean.toString(m_logDetectionEnabled));
                
                incidentCreation.setAttribute("floodControlEnabled", Boolean.toString(m_floodControlEnabled));
                incidentCreation.setAttribute("floodControlIncidentCount", Integer.toString(m_floodControlIncidentCount));
                incidentCreation.setAttribute("floodControlIncidentTimePeriod", Integer.toString(m_floodControlIncidentTimePeriod));
                
                // reservedMemoryKB is always written, so reading the result back sets it
                // explicitly rather than relying on the field default.
                incidentCreation.setAttribute("reservedMemoryKB", Integer.toString(m_reservedMemoryKB));
                
                incidentCreation.setAttribute("uncaughtExceptionDetectionEnabled", Boolean.toString(m_uncaughtExceptionDetectionEnabled));
                
                threadDump.setAttribute("useExternalCommands", Boolean.toString(m_threadDumpUseExternalCommands));
                
                dumpSampling.setAttribute("enabled", Boolean.toString(m_dumpSamplingEnabled));
                dumpSampling.setAttribute("idleWhenHealthy", Boolean.toString(m_dumpSamplingIdleWhenHealthy));
                dumpSampling.setAttribute("minHealthyPeriod", Long.toString(m_dumpSamplingMinimumHealthyPeriod));
                
                // append all of the dump samples
                for (Entry<String,DumpSampleInfo> dumpSample : m_dumpSamples.entrySet())
                {
                    // Each map entry becomes a dumpSample child of dumpSampling, in the
                    // LinkedHashMap's insertion order. The Long and Boolean getters are unboxed
                    // here, so DumpSampleInfo needs non-null values for all of them or a
                    // NullPointerException results.
                    if (dumpSample != null && dumpSample.getKey() != null)
                    {
                        DumpSampleInfo di = dumpSample.getValue();
                        Element dumpSampleElement = document.createElementNS(DIAGNOSTICS_NAMESPACE, "dumpSample");
                        dumpSampling.appendChild(dumpSampleElement);
                        
                        dumpSampleElement.setAttribute("sampleName", di.getSampleName());
                        dumpSampleElement.setAttribute("diagnosticDumpName", di.getDiagnosticDumpName());
                        dumpSampleElement.setAttribute("appName", di.getAppName());
                        dumpSampleElement.setAttribute("samplingInterval", Long.toString(di.getSamplingInterval().longValue()));
                        dumpSampleElement.setAttribute("rotationCount", Long.toString(di.getRotationCount().longValue()));
                        dumpSampleElement.setAttribute("dumpedImplicitly", Boolean.toString(di.canBeDumpedImplicitly().booleanValue()));
                        dumpSampleElement.setAttribute("toAppend", Boolean.toString(di.isAppending().booleanValue()));
                        dumpSampleElement.setAttribute("syncClock", Boolean.toString(di.isSyncClock().booleanValue()));
                        
                        // dumpArgument children are written only for entries with a non-null name.
                        // The reader applies a similar rule and drops empty names.
                        Map<String,String> dumpArguments = di.getDumpArguments();
                        if (dumpArguments != null && dumpArguments.size() > 0)
                        {
                            for (Entry<String,String> e : dumpArguments.entrySet())
                            {
                                if (e != null && e.getKey() != null)
                                {
                                    Element dumpArgument = document.createElementNS(DIAGNOSTICS_NAMESPACE, "dumpArgument");
                                    dumpSampleElement.appendChild(dumpArgument);
                                    
                                    dumpArgument.setAttribute("name", e.getKey());
                                    dumpArgument.setAttribute("value", e.getValue());
                                }
                                
                            }                           
                        }
                        
                    }
                }
                
                
                // Filters are written in HashMap iteration order, which has no relation to the
                // order in which they were read or set.
                for(Entry<String,String> filter : m_problemKeyFilters.entrySet()) {
                    Element filterElement = document.createElementNS(DIAGNOSTICS_NAMESPACE, "filter");
                    problemKeyFilters.appendChild(filterElement);
                    filterElement.setAttribute("id", filter.getKey());
                    filterElement.setAttribute("pattern", filter.getValue());
                }
            }
            
            // write the document to the stream
            try {
                
                // The default TransformerFactory's identity transformer serializes the DOM
                // unchanged, and INDENT turns on pretty-printing.
                Transformer tf = TransformerFactory.newInstance().newTransformer();                
                
                tf.setOutputProperty(OutputKeys.INDENT, "yes");
                // indent-amount is an output property recognized by Apache Xalan-derived
                // transformers, including the JDK's built-in one, and gives two spaces per nesting
                // level.
                tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                
                // Only the root element is passed as the source. A TransformerException during
                // writing is wrapped with code DFW-40202.
                tf.transform(new DOMSource(config), new StreamResult(out));
            }
            catch (TransformerException te) {
                throw new DiagnosticsConfigurationException("DFW-40202", te);
            }
                        
        }
        else
        {
            throw new DiagnosticsConfigurationException("DFW-40202");
        }
	}
	
	/**
	 * get the maximum total incident packages size
	 * @return the maximum total incident packages size in MB
	 */
	public int getMaxTotalIncidentSize()
	{
		// Each getter reads its field under _config_sync. It waits for any parse, setAttributes
		// call or XML write that holds the lock, then sees the value that update left.
		synchronized(_config_sync)
		{
			return m_maxTotalIncidentSize;
		}
	}

	/**
	 * Get the maximum total temporary directory size in MB
	 * 
	 * @return the maximum temp dir size in MB
	 */
    public long getTempDirMaxSize()
    {
        synchronized(_config_sync)
        {
            return m_tempDirMaxSize;
        }
    }
    
    /**
     * Get the maximum temp dir size in bytes.
     * 
     * @return temp dir max size in bytes
     */
    public long getTempDirMaxSizeInBytes()
    {
        synchronized(_config_sync)
        {
            // Converts MB to bytes with two factors of 1024 in long arithmetic. The default 100 MB
            // gives 104,857,600 bytes.
            return m_tempDirMaxSize * 1024 * 1024;
        }
    }
	
	/**
	 * get temp directory cleanup interval in secs
	 * 
	 * @return cleanup interval in secs
	 */
	
    public long getTempDirInterval()
    {
        synchronized(_config_sync)
        {
            return m_tempDirInterval;
        }
    }
    
    /**
     * get temp directory cleanup interval in millis
     * 
     * @return cleanup interval in millis
     */
    public long getTempDirIntervalInMilli()
    {
        synchronized(_config_sync)
        {
            // Converts seconds to milliseconds. The default 21,600 seconds gives 21,600,000 ms.
            return m_tempDirInterval * 1000;
        }
    }
    
    /**
     * Returns the useExternalCommands flag from the threadDump element, which is false unless
     * configuration turns it on.
     */
    public boolean useThreadDumpExternalCommands()
	{
		synchronized(_config_sync)
		{
			return m_threadDumpUseExternalCommands;
		}
	}

	/**
	 * Whether Diagnostic Incidents can be created.
	 * @return return true if incidents can be created, otherwise false.
	 */
	public boolean isIncidentCreationEnabled()
    {
		synchronized(_config_sync)
		{
			return m_incidentCreationEnabled;
		}
    }

    public boolean isLogDetectionEnabled()
    {
        synchronized(_config_sync)
        {
            return m_logDetectionEnabled;
        }
    }

	public boolean isFloodControlEnabled()
	{
		synchronized(_config_sync)
		{
			return m_floodControlEnabled;
		}
	}    

	public int getFloodControlIncidentCount()
	{
		synchronized(_config_sync)
		{
			return m_floodControlIncidentCount;
		}
	}

	public int getFloodControlIncidentTimePeriod()
	{
		synchronized(_config_sync)
		{
			return m_floodControlIncidentTimePeriod;
		}
	}

	public int getReservedMemoryKB()
	{
		synchronized(_config_sync)
		{
			return m_reservedMemoryKB;
		}
	}

    /**
     * @return the m_uncaughtExceptionDetectionEnabled
     */
    public boolean isUncaughtExceptionDetectionEnabled()
    {
        synchronized(_config_sync)
        {
            return m_uncaughtExceptionDetectionEnabled;
        }
    }
    
    public boolean isDumpSamplingEnabled()
    {
        synchronized(_config_sync)
        {
            return m_dumpSamplingEnabled;
        }
    }
    
    public boolean isDumpSamplingIdleWhenHealthy()
    {
        synchronized(_config_sync)
        {
            return m_dumpSamplingIdleWhenHealthy;
        }
    }
    
    
    public long getDumpSamplingMinimumHealthyPeriod()
    {
        synchronized(_config_sync)
        {
            return m_dumpSamplingMinimumHealthyPeriod;
        }
    }
    
    public long getDumpSamplingMinimumHealthyPeriodInMillis()
    {
        synchronized(_config_sync)
        {
            // Converts seconds to milliseconds. The default 259,200 seconds gives 259,200,000 ms.
            return m_dumpSamplingMinimumHealthyPeriod * 1000;
        }
    }
    
    /**
     * The copy is a new LinkedHashMap, so it keeps sample order and can be iterated or changed
     * without the lock. The DumpSampleInfo objects inside are the same instances this
     * configuration holds.
     */
    public Map<String, DumpSampleInfo> getDumpSamples()
    {
        synchronized(_config_sync)
        {
            // return a copy
            return new LinkedHashMap<String, DumpSampleInfo>(m_dumpSamples);
        }
    }
    
    /**
     * A shallow HashMap copy of id-to-pattern entries. Changes to it do not reach this
     * configuration unless passed back through setAttributes.
     */
    public Map<String, String> getProblemKeyFilters()
    {
        synchronized(_config_sync)
        {
            // return a copy
            return new HashMap<String, String>(m_problemKeyFilters);
        }
    }

	/**
	 * Return a set of attribute values in an attribute list
	 *
	 * @param attributes String array of attributes to return.  Unknown attribute names are skipped.
	 * @return a map of key/value pairs with the value being an Integer, Long, Boolean or Map
	 */
	public Map<String, Object> getAttributes(String [] attributes)
	{
		// The result is keyed by the interned attribute name, so a name listed twice in the array
		// produces one entry.
		Map<String, Object> al = new HashMap<String, Object>();

		synchronized(_config_sync)
		{
			for (String att : attributes) {
				Object v = null;
				// intern() returns the same instance as an equal ATT_ constant, because those
				// compile-time constant strings are already interned, and this is what lets the
				// chain below compare with ==. For example, new String("maxSize").intern() ==
				// ATT_TEMPDIR_MAXSIZE is true, so the temp directory size is returned as a Long.
				att = att.intern();
				// Unknown names are skipped. Scalars are boxed into the result. For dumpSampling
				// and problemKeyFilters, a copy of the internal map is placed in the result.
				if (att == ATT_MAX_TOTAL_INCIDENT_SIZE)
					v = m_maxTotalIncidentSize;
				else
				if (att == ATT_TEMPDIR_MAXSIZE)
					v = m_tempDirMaxSize;
				else
				if (att == ATT_TEMPDIR_INTERVAL)
					v = m_tempDirInterval;
				else
				if (att == ATT_INCIDENT_CREATION_ENABLED)
					v = m_incidentCreationEnabled;
				else
				if (att == ATT_LOG_DETECTION_ENABLED)
					v = m_logDetectionEnabled;
				else
				if (att == ATT_FLOOD_CONTROL_ENABLED)
					v = m_floodControlEnabled;
				else
				if (att == ATT_FLOOD_CONTROL_COUNT)
					v = m_floodControlIncidentCount;
				else
				if (att == ATT_FLOOD_CONTROL_TIME_PERIOD)
					v = m_floodControlIncidentTimePeriod;
				else
				if (att == ATT_RESERVED_MEMORY_KB)
					v = m_reservedMemoryKB;
				else
				if (att == ATT_THREAD_DUMP_USE_EXT_COMMANDS)
					  v = m_threadDumpUseExternalCommands;
				else
                if (att == ATT_UNCAUGHT_EXCEPTION_ENABLED)
                    v = m_uncaughtExceptionDetectionEnabled;
                else
                if (att == ATT_DUMPSAMPLING_ENABLED)
                    v = m_dumpSamplingEnabled;
                else
                if (att == ATT_DUMPSAMPLING_IDLE_WHEN_HEALTHY)
                    v = m_dumpSamplingIdleWhenHealthy;
                else
                if (att == ATT_DUMPSAMPLING_MIN_HEALTHY)
                    v = m_dumpSamplingMinimumHealthyPeriod;
                else
                if (att == ATT_DUMPSAMPLING_DUMPSAMPLES)
                    v = new LinkedHashMap<String, DumpSampleInfo>(m_dumpSamples);
                else
                if(att == ATT_PROBLEM_KEY_FILTERS)
                    v = new HashMap<String, String>(m_problemKeyFilters);
                else
                    continue;
                // Reached only for a recognized name. v holds a boxed Integer, Long or Boolean, or
                // a copy of one of the two maps.
                al.put(att, v);
			}
		}

		return al;
	}

	/**
	 * Set the configuration attributes from the list in attributes whose values have the expected type.
	 *
	 * An event is sent to listeners if any of the configuration values in the map changed.
	 * 
	 * @param attributes a map that must correspond to the get of attribute values from the config previously
	 * @return the attributes that were applied
	 * @see oracle.dfw.config.DiagnosticsConfiguration#getAttributes(String[])
	 */
	public Map<String, Object> setAttributes(Map<String, Object> attributes)
	{
		// Delegates with event sending turned on, so listeners hear about any applied entry.
		return setAttributes(attributes, true);
	}
	
	/**
	 * Applies each entry whose name is known and whose value has the boxed type getAttributes
	 * produces. That is Integer for incident size, flood control and reserved memory, Long for
	 * temp directory and healthy period, Boolean for flags, and Map for dump samples and filters.
	 * The returned map holds only the applied entries and is also the event payload. Values are
	 * assigned even when equal to the current ones, so an unchanged map still counts as applied.
	 */
	public Map<String, Object> setAttributes(Map<String, Object> attributes, boolean sentEventOnChange)
	{
		Map<String, Object> al = new HashMap<String, Object>();

		synchronized(_config_sync)
		{
			for (Map.Entry<String, Object> keyAtt : attributes.entrySet())
			{
				Object v = keyAtt.getValue();
				String att = keyAtt.getKey();
				att = att.intern();
				
				if (att == ATT_MAX_TOTAL_INCIDENT_SIZE)
				{
					// A null value fails instanceof and is skipped like any wrong type.
					if (!(v instanceof Integer))
						continue;
					m_maxTotalIncidentSize = (Integer)v;
				}
				else
				if (att == ATT_TEMPDIR_MAXSIZE)
				{
					// Wrong types are skipped silently. For example, Integer 200 under "maxSize"
					// is ignored because the temp directory size needs a Long, and it does not
					// appear in the result.
					if (!(v instanceof Long))
						continue;
					m_tempDirMaxSize = (Long)v;
				}
				else
				if (att == ATT_TEMPDIR_INTERVAL)
				{
					if (!(v instanceof Long))
						continue;
					m_tempDirInterval = (Long)v;
				}
				else
				if (att == ATT_INCIDENT_CREATION_ENABLED)
				{
					if (!(v instanceof Boolean))
						continue;
					m_incidentCreationEnabled = (Boolean)v;
				}
				else
				if (att == ATT_LOG_DETECTION_ENABLED)
				{
					if (!(v instanceof Boolean))
						continue;
					m_logDetectionEnabled = (Boolean)v;
				}
				else
				if (att == ATT_FLOOD_CONTROL_ENABLED)
				{
					if (!(v instanceof Boolean))
						continue;
					m_floodControlEnabled = (Boolean)v;
				}
				else
				if (att == ATT_FLOOD_CONTROL_COUNT)
				{
					if (!(v instanceof Integer))
						continue;
					m_floodControlIncidentCount = (Integer)v;
				}
				else
				if (att == ATT_FLOOD_CONTROL_TIME_PERIOD)
				{
					if (!(v instanceof Integer))
						continue;
					m_floodControlIncidentTimePeriod = (Integer)v;
				}
				else
				if (att == ATT_RESERVED_MEMORY_KB)
				{
					if (!(v instanceof Integer))
						continue;
					m_reservedMemoryKB = (Integer)v;
				}
				else
				if (att == ATT_UNCAUGHT_EXCEPTION_ENABLED)
				{
					if (!(v instanceof Boolean))
						continue;
					m_uncaughtExceptionDetectionEnabled = (Boolean)v;
				}
				else
                if (att == ATT_DUMPSAMPLING_ENABLED)
                {
                    if (!(v instanceof Boolean))
                        continue;
                    m_dumpSamplingEnabled = (Boolean)v;
                }
                else
                if (att == ATT_DUMPSAMPLING_IDLE_WHEN_HEALTHY)
                {
                    if (!(v instanceof Boolean))
                        continue;
                    m_dumpSamplingIdleWhenHealthy = (Boolean)v;
                }
                else
                if (att == ATT_DUMPSAMPLING_MIN_HEALTHY)
                {
                    if (!(v instanceof Long))
                        continue;
                    m_dumpSamplingMinimumHealthyPeriod = (Long)v;
                }
                else
				if (att == ATT_THREAD_DUMP_USE_EXT_COMMANDS)
				{
					if (!(v instanceof Boolean))
						continue;
					m_threadDumpUseExternalCommands = (Boolean)v;
				}
                else
                if (att == ATT_DUMPSAMPLING_DUMPSAMPLES)
                {
                    if (!(v instanceof Map<?,?>))
                        continue;
                    
                    // The whole sample map is replaced: existing samples are cleared, then every
                    // entry of v is copied in its iteration order, so passing a LinkedHashMap
                    // preserves sample order.
                    m_dumpSamples.clear();
                    for (Entry<String,DumpSampleInfo> e : ((Map<String,DumpSampleInfo>)v).entrySet())
                    {
                        m_dumpSamples.put(e.getKey(), e.getValue());
                    }
                }
                else
                if (att == ATT_PROBLEM_KEY_FILTERS)
                {
                    if (! (v instanceof Map<?, ?>))
                        continue;

                    m_problemKeyFilters.clear();
                    for (Entry<String,String> filter : ((Map<String,String>)v).entrySet()) {
                        try {
                            // Each pattern is compiled only to check its syntax. The compiled
                            // Pattern is discarded and the string is stored. An invalid pattern
                            // such as "a(b" raises IllegalArgumentException wrapping the
                            // PatternSyntaxException.
                            Pattern.compile(filter.getValue());
                        }
                        catch (PatternSyntaxException e) {
                            throw new IllegalArgumentException("invalid Problem Key filter pattern \"" + filter.getValue() + "\"; it should be a valid regular expression", e);
                        }
                        m_problemKeyFilters.put(filter.getKey(), filter.getValue());
                    }

                }

                else
                    // do not add the attribute to the set of modified ones
                    continue;				
				// The caller's value object is what gets recorded. For the map cases, the result
				// and event therefore carry the caller's map rather than the stored copy.
				al.put(att, v);
			}

		}
		
		// The event is built after _config_sync is released. It is sent only when at least one
		// entry was applied and the caller asked for events.
		if (!al.isEmpty() && sentEventOnChange)
		    DiagnosticsEventManager.notifyListeners(new DiagnosticsConfigurationChangedEvent(this, al), false);
		
		return al;
	}

	/**
	 * Synchronizes this object configuration with values in the passed param.
	 * @param sourceConfig The DiagnosticsConfiguration to synchronize the calling DiagnosticsConfiguration object from
	 */
	public void sync(DiagnosticsConfiguration sourceConfig)
	{
		// A null source is ignored and no event is sent.
		if (sourceConfig == null)
			return;

		// Differences are gathered first and then applied in one setAttributes call. Listeners get
		// a single event listing only the changed names.
		HashMap<String, Object> changes = new HashMap<String, Object>();

		// Each scalar is compared with the source's getter, whose autoboxed result has the type
		// setAttributes accepts. For example, a source with maxTotalIncidentSize 800 against the
		// local default 500 adds maxTotalIncidentSize=800 as an Integer.
		if (m_maxTotalIncidentSize != sourceConfig.getMaxTotalIncidentSize())
			changes.put(ATT_MAX_TOTAL_INCIDENT_SIZE, sourceConfig.getMaxTotalIncidentSize());

		if (m_tempDirMaxSize != sourceConfig.getTempDirMaxSize())
			changes.put(ATT_TEMPDIR_MAXSIZE, sourceConfig.getTempDirMaxSize());

		if (m_tempDirInterval != sourceConfig.getTempDirInterval())
			changes.put(ATT_TEMPDIR_INTERVAL, sourceConfig.getTempDirInterval());

		if (m_incidentCreationEnabled != sourceConfig.isIncidentCreationEnabled())
			changes.put(ATT_INCIDENT_CREATION_ENABLED, sourceConfig.isIncidentCreationEnabled());

		if (m_logDetectionEnabled != sourceConfig.isLogDetectionEnabled())
			changes.put(ATT_LOG_DETECTION_ENABLED, sourceConfig.isLogDetectionEnabled());

        if (m_floodControlEnabled != sourceConfig.isFloodControlEnabled())
		    changes.put(ATT_FLOOD_CONTROL_ENABLED, sourceConfig.isFloodControlEnabled());

		if (m_floodControlIncidentCount != sourceConfig.getFloodControlIncidentCount())
		    changes.put(ATT_FLOOD_CONTROL_COUNT, sourceConfig.getFloodControlIncidentCount());

		if (m_floodControlIncidentTimePeriod != sourceConfig.getFloodControlIncidentTimePeriod())
		    changes.put(ATT_FLOOD_CONTROL_TIME_PERIOD, sourceConfig.getFloodControlIncidentTimePeriod());

		if (m_reservedMemoryKB != sourceConfig.getReservedMemoryKB())
			changes.put(ATT_RESERVED_MEMORY_KB, sourceConfig.getReservedMemoryKB());
		
		if (m_threadDumpUseExternalCommands != sourceConfig.useThreadDumpExternalCommands())
			changes.put(ATT_THREAD_DUMP_USE_EXT_COMMANDS, sourceConfig.useThreadDumpExternalCommands());
		
        // When MapUtils.compare reports a difference, the source's copy of the whole map is
        // queued. setAttributes then replaces the local map entirely rather than merging into it.
        if (!MapUtils.compare(m_dumpSamples, sourceConfig.getDumpSamples()))
            changes.put(ATT_DUMPSAMPLING_DUMPSAMPLES, sourceConfig.getDumpSamples());
		
	    if (m_uncaughtExceptionDetectionEnabled != sourceConfig.isUncaughtExceptionDetectionEnabled())
			changes.put(ATT_UNCAUGHT_EXCEPTION_ENABLED, sourceConfig.isUncaughtExceptionDetectionEnabled());

        if (m_dumpSamplingEnabled != sourceConfig.isDumpSamplingEnabled())
            changes.put(ATT_DUMPSAMPLING_ENABLED, sourceConfig.isDumpSamplingEnabled());
        
        if (m_dumpSamplingIdleWhenHealthy != sourceConfig.isDumpSamplingIdleWhenHealthy())
            changes.put(ATT_DUMPSAMPLING_IDLE_WHEN_HEALTHY, sourceConfig.isDumpSamplingIdleWhenHealthy());
        
        if (m_dumpSamplingMinimumHealthyPeriod != sourceConfig.getDumpSamplingMinimumHealthyPeriod())
            changes.put(ATT_DUMPSAMPLING_MIN_HEALTHY, sourceConfig.getDumpSamplingMinimumHealthyPeriod());
        
        if (!MapUtils.compare(m_problemKeyFilters, sourceConfig.getProblemKeyFilters()))
            changes.put(ATT_PROBLEM_KEY_FILTERS, sourceConfig.getProblemKeyFilters());
        

		// With no differences, nothing is set and no event is sent.
		if (!changes.isEmpty())
			setAttributes(changes);
	}


	////////////////////////////////////
	//
	// ConfigErrorHandler class
	// A utility class to record the errors from the config file parser
	//
	private static class ConfigErrorHandler implements ErrorHandler
	{
		
		/**
		 * Errors, including schema validation failures, are recorded instead of thrown, so the
		 * parser continues and later errors overwrite earlier ones.
		 */
		public void error(SAXParseException exception)
		{
			m_parseException = exception;
		}

		public void fatalError(SAXParseException exception)
		{
			m_parseException = exception;
		}

		/**
		 * Warnings are dropped and never fail a parse.
		 */
		public void warning(SAXParseException exception)
		{
		}
		
		public SAXParseException getException()
		{
			return m_parseException;
		}
		
		/**
		 * Stays null until the first error. One handler is created per parse, so a recorded error
		 * never carries over between parses.
		 */
		private SAXParseException m_parseException = null;
	}

	// members

	private Object _config_sync = new Object();                             // synchronous access to config objects
	
	/**
	 * Measured in MB, according to getMaxTotalIncidentSize.
	 */
	private int m_maxTotalIncidentSize = 500;                               // max total size of ADR packages
	private long m_tempDirMaxSize = 100;                                    // max total size of ADR_TEMP_DIR
	/**
	 * 6*60*60 = 21,600 seconds.
	 */
	private long m_tempDirInterval = 6*60*60;                               // 6hrs (in secs)
	
	private boolean m_incidentCreationEnabled = true;                       // incident creation
    private boolean m_logDetectionEnabled = true;
	
	private boolean m_floodControlEnabled = true;                          // incident duplicate suppression and rate limiting
	private int m_floodControlIncidentCount = 5;                           // max duplicates per incident period
	private int m_floodControlIncidentTimePeriod = 60;                     // duplicate suppressor period
	
	private int m_reservedMemoryKB = 512;									// reserved memory in KB
	
	private boolean m_threadDumpUseExternalCommands = false;	// by default dont use external commands
	
	private boolean m_uncaughtExceptionDetectionEnabled = true;
	
    /**
     * Maps a problem key filter id to a regular expression string. Parsing merges into it, while
     * setAttributes replaces it wholesale.
     */
    private Map<String, String> m_problemKeyFilters = new HashMap<String, String>(1);
	
	/** the parser factory */
	private DocumentBuilderFactory m_schemaFactory = DocumentBuilderFactory.newInstance();
	
    /**
     * Both dump sampling flags start true and change only through a dumpSampling element,
     * setAttributes or sync.
     */
    private boolean m_dumpSamplingEnabled = true;
    private boolean m_dumpSamplingIdleWhenHealthy = true;
    /**
     * The value is in seconds; the default of 259,200 seconds is three days.
     */
    private long m_dumpSamplingMinimumHealthyPeriod = 259200;
    
    /**
     * Maps sample name to DumpSampleInfo. A LinkedHashMap is used so that copies and the written
     * XML keep the order in which samples were first added.
     */
    private Map<String, DumpSampleInfo> m_dumpSamples = new LinkedHashMap<String, DumpSampleInfo>(1);
    
	/** the implementation of the schema */
	private static final String SCHEMA_FILE = "/oracle/dfw/config/diagnostic_config.xsd";
	
	/** JAXP attribute for schemaLanguage */
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	/** JAXP attribute for schemaSource */
	private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

	/**
	 * The namespace of every element createDiagnosticsConfiguration writes, also declared as the
	 * default namespace on its root.
	 */
	private static final String DIAGNOSTICS_NAMESPACE = "http://xmlns.oracle.com/DFW/DiagnosticsFrameworkConfiguration";

	
	/**
	 * Attribute names
	 */
	
	private static final String ATT_MAX_TOTAL_INCIDENT_SIZE = "maxTotalIncidentSize";

	/**
	 * Each ATT_ string serves as both the XML attribute name used when parsing and writing and the
	 * key in the maps exchanged through getAttributes, setAttributes and sync.
	 */
	private static final String ATT_TEMPDIR_MAXSIZE = "maxSize";
	private static final String ATT_TEMPDIR_INTERVAL = "interval";

	/** 
	* Diagnostics enabled 
	*/
	
	private static final String ATT_INCIDENT_CREATION_ENABLED = "incidentCreationEnabled";
    private static final String ATT_LOG_DETECTION_ENABLED = "logDetectionEnabled";
	private static final String ATT_UNCAUGHT_EXCEPTION_ENABLED = "uncaughtExceptionDetectionEnabled";

	/** 
	* Rate limit
	*/
	
	private static final String ATT_FLOOD_CONTROL_ENABLED = "floodControlEnabled";
	private static final String ATT_FLOOD_CONTROL_COUNT = "floodControlIncidentCount";
	private static final String ATT_FLOOD_CONTROL_TIME_PERIOD = "floodControlIncidentTimePeriod";

	/** 
	 * Reserved Memory 
	 */

	private static final String ATT_RESERVED_MEMORY_KB = "reservedMemoryKB";
	
	/** 
	 * Thread dump external commands
	 */
	
	private static final String ATT_THREAD_DUMP_USE_EXT_COMMANDS = "useExternalCommands";
    
    /**
     * dump sampler attributes
     */
    private static final String ATT_DUMPSAMPLING_ENABLED = "enabled";
    private static final String ATT_DUMPSAMPLING_IDLE_WHEN_HEALTHY = "idleWhenHealthy";
    private static final String ATT_DUMPSAMPLING_MIN_HEALTHY = "minHealthyPeriod";
    /**
     * Unlike the other keys, this one is an element name. Its value in the attribute maps is the
     * whole sample map, not a single setting.
     */
    private static final String ATT_DUMPSAMPLING_DUMPSAMPLES = "dumpSampling";
    
    /** 
     * Filters
     */
	private static final String ATT_PROBLEM_KEY_FILTERS = "problemKeyFilters";
}
