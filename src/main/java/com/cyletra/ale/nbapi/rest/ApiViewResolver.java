package com.cyletra.ale.nbapi.rest;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/**
 * Custom view resolver which maps logical view names, eg. "result.proto" into
 * instances of the resolved view type (eg. ApiProtobufResultView)
 */
public class ApiViewResolver implements ViewResolver
{
	/** Map of view names to instances of view classes */
	final Map<String, View> m_views = new ConcurrentHashMap<String, View>();
	
	/** Constructor which prepopulates plausible view names / types */
	public ApiViewResolver()
	{
		// Each view is a single instance shared by every request that resolves to its name.
		m_views.put("result.proto", new ApiProtobufResultView());
		m_views.put("result.json", new ApiJsonResultView());
	}

	/** Resolve logical view name like "result.proto" to an actual view instance */
	@Override
	public View resolveViewName(String viewName, Locale locale) throws Exception
	{
		// Unknown names yield null, letting Spring try the next resolver. A null name throws
		// NullPointerException from ConcurrentHashMap.
		return m_views.get(viewName);
	}

}// End class ApiViewResolver
