package text2barcode.python;

import java.util.Arrays;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * The print functions a template's script defines, each optional: on_start(job, context),
 * on_printed(printer, context) and on_error(error, context).
 */
public class PrintHandler {
  private final PythonInterpreter py;

  PrintHandler(PythonInterpreter py) {
    this.py = py;
  }

  /** Calls the script's function with the arguments; None when the script does not define it. */
  PyObject call(String function, Object... args) {
    PyObject f = py.get(function);
    return f == null ? Py.None : f.__call__(Arrays.stream(args).map(Py::java2py).toArray(PyObject[]::new));
  }
}
