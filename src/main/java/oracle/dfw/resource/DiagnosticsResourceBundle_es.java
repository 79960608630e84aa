/*
 * Supplies Spanish-language text for diagnostic framework messages, keyed by message identifiers
 * of the form DFW-4xxxx. Each message can have two companion texts, one explaining the cause and
 * one suggesting the action, found under the same identifier with a suffix appended. Lookups go
 * through the standard ResourceBundle mechanism. getBundle selects this class for Spanish locales,
 * and getContents hands the key/value table to ListResourceBundle, which indexes it on first use.
 * Placeholders such as {0} and {1} are left unresolved here; they are filled in by whatever code
 * formats the returned pattern.
 */
package oracle.dfw.resource;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle chooses this class by its _es suffix when the requested locale's
 * language is Spanish. A key that is absent here is looked up in the parent bundles that getBundle
 * chains in for less specific locales. If no bundle in the chain has the key, getString throws
 * MissingResourceException. Implementing DiagnosticsMessageKeys only adds that interface's members
 * to this type; it plays no part in lookup.
 */
public class DiagnosticsResourceBundle_es extends ListResourceBundle implements DiagnosticsMessageKeys  {
    /**
     * Returns the shared static table itself, not a copy. ListResourceBundle calls this method
     * lazily on the first lookup and copies each row into its own map. Later edits to contents are
     * therefore not seen by a bundle instance that has already been queried. Every row must be a
     * two-element array with a String key and a non-null value, or loading the map fails with a
     * NullPointerException or ClassCastException.
     */
    public Object[][] getContents() { return contents; }
    
    /**
     * Appended to a message identifier to form the key of its cause text. Because CAUSE and ACTION
     * are static final Strings initialised from literals, an expression such as "DFW-40004" +
     * CAUSE is a compile-time constant equal to "DFW-40004-CAUSE". Callers therefore have to build
     * exactly that string to fetch the companion text. Several identifiers, such as DFW-40000 and
     * DFW-40101, have no cause entry in this table. A request for "DFW-40000-CAUSE" falls through
     * to parent bundles and throws MissingResourceException if none of them defines it.
     */
    private static final String CAUSE = "-CAUSE";
    /**
     * Companion suffix to CAUSE that forms the key of the recommended-action text. For example,
     * "DFW-40005" + ACTION yields "DFW-40005-ACTION", which maps to the advice to specify every
     * mandatory argument. A caller that wants all three parts of a message makes three separate
     * lookups: the bare identifier, the identifier plus CAUSE, and the identifier plus ACTION.
     * Each lookup can succeed or fail independently, because not every identifier has all three
     * rows here.
     */
    private static final String ACTION = "-ACTION";

    final static Object[][] contents = {
        {"oracle.core.ojdl.logging.MessageIdKeyResourceBundle",""},
        {"DFW-40000", "El volcado de diagnóstico {0} se ha registrado en el ámbito del sistema."},
       {"DFW-40001", "El volcado de diagnóstico {0} se ha registrado en el ámbito de la aplicación {1}."},        
       {"DFW-40003", "Ejecutando el volcado de diagnóstico {0}"},
       
       {"DFW-40004", "No se reconoce el volcado de diagnóstico solicitado {0}."},
       {"DFW-40004" + CAUSE, "No se ha registrado el volcado de diagnóstico {0} o el nombre proporcionado es incorrecto."},
       {"DFW-40004" + ACTION, "Asegúrese de especificar un nombre de volcado válido."},
       
       {"DFW-40005", "El argumento de volcado obligatorio {0} no está especificado."},
       {"DFW-40005" + CAUSE, "Se ha realizado una solicitud para ejecutar un volcado sin especificar todos los argumentos obligatorios."},
       {"DFW-40005" + ACTION, "Asegúrese de especificar todos los argumentos obligatorios."},
       
       {"DFW-40006", "Ignorando el argumento de volcado {0} porque no se ha definido para el volcado de diagnóstico {1}"},
       {"DFW-40006" + CAUSE, "El volcado no acepta el argumento especificado."},
       {"DFW-40006" + ACTION, "Asegúrese de especificar sólo los argumentos definidos por el volcado."},
       
       {"DFW-40007", "El argumento de volcado de diagnóstico {0} debe ser del tipo {1}."},
       {"DFW-40007" + CAUSE, "El argumento especificado no es correcto."},
       {"DFW-40007" + ACTION, "Asegúrese de que los argumentos son del tipo correcto."},
       
       {"DFW-40008", "Fallo al ejecutar el volcado de diagnóstico {0}"},
       {"DFW-40008" + CAUSE, "Se ha producido un error durante la ejecución del volcado."},
       {"DFW-40008" + ACTION, "Compruebe los logs de proceso para obtener más información."},
       
       {"DFW-40009", "fallo al crear el archivo de volcado"},
       {"DFW-40009" + CAUSE, "Se ha producido un error al crear el archivo de volcado"},
       {"DFW-40009" + ACTION, "Consulte el error de base para conocer la causa raíz y los logs del servidor para obtener más información."},
       
       {"DFW-40010", "fallo al registrar el volcado de diagnóstico de grabador en ejecución de Java"},
       
       {"DFW-40011", "El volcado {0} no se puede ejecutar manualmente."},
       {"DFW-40011" + CAUSE, "Los volcados diseñados para ejecución sincrónica durante la creación de incidente no se pueden ejecutar manualmente."},
       {"DFW-40011" + ACTION, "No es necesaria ninguna acción."},
       
       {"DFW-40100", "Fallo al crear el directorio base de ADR {0}"},
       {"DFW-40100" + CAUSE, "Se ha producido un error al intentar crear el directorio base de ADR necesario para almacenar los datos de diagnóstico capturados. Esto se puede deber a los permisos del proceso o del archivo."},
       {"DFW-40100" + ACTION, "Compruebe que el proceso tiene permiso para crear el directorio."},

       {"DFW-40101", "Se ha detectado un incidente con los hechos de incidente: {0}"},
       {"DFW-40102", "Fallo durante el procesamiento de la regla del incidente {0}"},
       {"DFW-40102" + CAUSE, "Se ha producido un error durante el procesamiento de las reglas de incidente."},
       {"DFW-40102" + ACTION, "Consulte el error de base para conocer la causa raíz y los logs del servidor para obtener más información."},
       
       {"DFW-40103", "fallo al ejecutar el volcado durante la creación del incidente {0}"},
       {"DFW-40103" + CAUSE, "Se ha producido un error durante la ejecución de un volcado de diagnóstico."},
       {"DFW-40103" + ACTION, "Consulte el error de base para conocer la causa raíz y los logs del servidor para obtener más información."},
       
       {"DFW-40104", "Incidente {0} creado con la clave del problema \"{1}\""},
       
       {"DFW-40105", "Fallo al ejecutar el volcado {0} durante la creación del incidente {1}"},
       {"DFW-40105" + CAUSE, "Se ha producido un error durante la ejecución del volcado."},
       {"DFW-40105" + ACTION, "Consulte el error de base para conocer la causa raíz y los logs del servidor para obtener más información."},
       
       {"DFW-40106", "Fallo al cargar el esquema de reglas de diagnóstico {0}"}, 
       {"DFW-40106" + CAUSE, "No se ha podido cargar el esquema de reglas de diagnóstico."}, 
       {"DFW-40106" + ACTION, "Compruebe que el esquema especificado existe y que se puede leer."}, 
       {"DFW-40107", "Fallo al analizar las reglas de diagnóstico"}, 
       {"DFW-40107" + CAUSE, "La regla de diagnóstico no cumple el esquema."}, 
       {"DFW-40107" + ACTION, "Corrija el XML de reglas de diagnóstico para que las reglas sean válidas."}, 
       {"DFW-40108", "Documento de reglas de diagnóstico no válido"}, 
       {"DFW-40108" + CAUSE, "El documento de reglas de diagnóstico no válido tiene un contenido no válido."}, 
       {"DFW-40108" + ACTION, "Consulte el error de base para conocer la causa raíz y los logs del servidor para obtener más información."}, 
       {"DFW-40109", "fallo al escribir y registrar el archivo Léame del incidente {0} con ADR"},
       {"DFW-40109" + CAUSE, "Se ha producido un problema durante el registro del archivo Léame. Esto no afectará a los datos de volcado de diagnóstico asociados."},
       {"DFW-40109" + ACTION, "Compruebe que el proceso que escribe en el archivo Léame tiene suficientes privilegios."},
       {"DFW-40110", "fallo al analizar la salida XML de ADRCI"},
       {"DFW-40110" + CAUSE, "El XML devuelto por ADRCI muestra que no se ha podido analizar el comando de incidentes."},
       {"DFW-40110" + ACTION, "Consulte los logs de proceso para obtener más información."},
       {"DFW-40111", "Fallo al determinar el identificador de incidente y la ruta de acceso desde la salida de adrci \"{0}\""},
       {"DFW-40111" + CAUSE, "Se ha producido un error al ejecutar el comando para crear un incidente mediante ADRCI."},
       {"DFW-40111" + ACTION, "Asegúrese de que la herramienta de línea de comandos \"adrci\" se puede ejecutar desde la línea de comandos."},
       {"DFW-40112", "Fallo al ejecutar los comandos de adrci \"{0}\""},
       {"DFW-40112" + CAUSE, "Se ha producido un error al ejecutar los comandos de adrci; se han encontrado los siguientes errores \"{0}\""},
       {"DFW-40112" + ACTION, "Asegúrese de que la herramienta de línea de comandos \"adrci\" se puede ejecutar desde la línea de comandos."},
       {"DFW-40113", "Fallo al ejecutar los comandos de adrci; adrci ha devuelto \"{0}\""},
       {"DFW-40113" + CAUSE, "Se ha producido un error al ejecutar los comandos de adrci."},
       {"DFW-40113" + ACTION, "Asegúrese de que la herramienta de línea de comandos \"adrci\" se puede ejecutar desde la línea de comandos."},
       {"DFW-40114", "El identificador de producto de ADR excede la longitud máxima {0}."}, 
       {"DFW-40114" + CAUSE, "El identificador de producto de ADR proporcionado es demasiado largo."}, 
       {"DFW-40114" + ACTION, "El identificador de producto de ADR se truncará automáticamente. No es necesaria ninguna acción."}, 
       {"DFW-40115", "El identificador de instancia de ADR excede la longitud máxima {0}."}, 
       {"DFW-40115" + CAUSE, "El identificador de instancia de ADR proporcionado es demasiado largo."}, 
       {"DFW-40115" + ACTION, "El identificador de instancia de ADR se truncará automáticamente. No es necesaria ninguna acción."}, 
       {"DFW-40116", "fallo al crear el incidente"}, 
       {"DFW-40116" + CAUSE, "Se ha producido un error durante la creación de un incidente."}, 
       {"DFW-40116" + ACTION, "Consulte el error de base para conocer la causa raíz y los logs de proceso para obtener más información."}, 
       {"DFW-40117", "Nombre del hecho no válido \"{0}\" especificado para la regla \"{1}\""},
       {"DFW-40118", "La creación de incidentes de ADR está desactivada; no se ha creado ningún incidente."},
       {"DFW-40119", "no se puede agregar el archivo {0} al incidente {1} porque el nombre del archivo excede en {2} caracteres la longitud máxima permitida"}, 
       {"DFW-40119" + CAUSE, "La longitud del nombre de archivo especificado excede el máximo permitido por ADR."}, 
       {"DFW-40119" + ACTION, "Especifique un nombre de archivo cuya longitud no exceda la longitud máxima permitida."}, 
       {"DFW-40120", "fallo al inicializar el filtro de log para la detección de incidentes"}, 
       {"DFW-40121", "fallo al crear un incidente a partir de la notificación de WLDF"}, 
       {"DFW-40122", "el incidente {0} no existe"},
       {"DFW-40123", "el archivo {0} no se ha registrado con el incidente {1}"},
       {"DFW-40123" + CAUSE, "El nombre de archivo especificado no está asociado al incidente"},
       {"DFW-40123" + ACTION, "Especifique el nombre de un archivo que se haya registrado con el incidente"},
       {"DFW-40124", "fallo al agregar el archivo {0} al incidente {1}"}, 
       {"DFW-40125", "Flujo de incidentes controlado con la clave del problema \"{0}\""}, 
       {"DFW-40126", "no se ha podido crear el incidente con la clave de problema \"{0}\", debido a la falta de espacio disponible en disco para los incidentes. El espacio máximo configurado es de {1} bytes y se han utilizado {2} bytes"},
       
       {"DFW-40127", "incidente filtrado con la clave del problema \"{0}\""}, 
       {"DFW-40128", "patrón de filtro de clave del problema no válido \"{0}\""}, 
       {"DFW-40129", "fallo al analizar la consulta de incidente \"{0}\""}, 
       {"DFW-40130", "fallo al cargar el archivo de reglas personalizadas \"{0}\": {1}"}, 
       {"DFW-40131", "la versión de los binarios de ADR en uso no es compatible con los archivos de datos de ADR existentes; realizando copia de seguridad de datos existentes de {0} a {1}"},
       
        {"DFW-40200", "Fallo al cargar el esquema de configuración de diagnóstico {0}"},
        {"DFW-40200" + CAUSE, "No se ha podido cargar el esquema de configuración de diagnóstico. Consulte la excepción base para obtener la causa raíz"},
        {"DFW-40200" + ACTION, "Compruebe que el esquema especificado existe y que se puede leer."},
        {"DFW-40201", "Fallo al analizar la configuración de diagnóstico"},
        {"DFW-40201" + CAUSE, "El documento de configuración de diagnóstico no cumple el esquema."},
        {"DFW-40201" + ACTION, "Corrija el XML de configuración de diagnóstico para que la configuración sea válida."},
        {"DFW-40202", "Fallo al crear el  XML de configuración de diagnóstico"},
        {"DFW-40203", "fallo al inicializar el contexto de seguridad de diagnóstico"},
       
       
       {"DFW-40204", "ruta de acceso del directorio raíz de ADR no válida {0}"},
       {"DFW-40204" + CAUSE, "El directorio raíz de ADR especificado no es una ruta de acceso válida."},
       {"DFW-40204" + ACTION, "Especifique una ruta de acceso válida para el directorio raíz de ADR con el siguiente formato: diag/<tipoProducto>/<IdProducto>/<IdInstancia>"},

        {"DFW-40205", "fallo al cargar el archivo de diagnóstico de configuración del marco {0}; se utilizará la configuración por defecto."},
        {"DFW-40206", "fallo al registrar el archivo de reglas de diagnóstico {0}"},
        {"DFW-40207", "Fallo al obtener el nombre de celda de WebSphere para usarlo como identificador de producto de ADR; definiéndolo por defecto en 'cell'"},
        {"DFW-40208", "fallo al configurar el manejador de excepción no resuelta por defecto"},
        {"DFW-40209", "No se puede configurar el volcado síncrono {0} para muestreo"},
        {"DFW-40210", "No se puede configurar {0} para muestreo"},
    };
}
