/*
 * Starts database setup when the Spring context is refreshed. init asks systemService whether the
 * database is ready and calls initDatabase only when it is; otherwise setup is left until later.
 * Nothing happens until a SystemService has been injected through the setter, and any exception is
 * logged as a warning instead of stopping startup.
 */
package com.selsario.vcp.services;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class InitializingServiceImpl implements InitializingService, ApplicationListener<ContextRefreshedEvent> {

    private static final Log _logger = LogFactory.getLog(InitializingServiceImpl.class);

	private SystemService systemService;
	
	// this method will be called after spring context initialisation
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// ContextRefreshedEvent is published on every refresh, including refreshes of child
		// contexts, so init can run more than once.
		init();
	}
	
	public SystemService getSystemService() {
		return systemService;
	}

	public void setSystemService(SystemService systemService) {
		this.systemService = systemService;
	}
	
	@Override
	public void init() {
		try {
			_logger.info("Initializing Selsario H2 db...");
			if( systemService != null )
			{
				_logger.info("Selsario H2 systemService is ready...");
				if(systemService.databaseInitReady()) {
					_logger.info("Selsario H2 database path determined, initializing database. User: " + System.getProperty("user.name"));
					systemService.initDatabase();
				} else {
					_logger.info("Selsario H2 database path will be determined on demand. User: " + System.getProperty("user.name"));
				}
			}
		} catch (Exception warn) {
			_logger.warn(warn);
			warn.printStackTrace();
		}
	}

}
