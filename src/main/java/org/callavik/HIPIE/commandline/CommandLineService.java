/*
 * Command-line entry point that parses arguments into `HipieArgs` with args4j and then runs one
 * mode. The modes are checked in this order, and only the first whose input is set runs: validate
 * a DUD file, generate ECL from a contract ECL file, validate a composition file, or generate ECL
 * for a composition. That last mode can optionally import the ECL into an HPCC cluster. Most modes
 * get an `HIPIEService` from `HIPIEFactory` using the config file. Messages go through `Trace`.
 * Argument errors and ECL generation failures end the process with status 1.
 */
package org.callavik.HIPIE.commandline;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.CompositionInstance;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.HIPIEOutputString;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.HPCCManager;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.Trace;
import org.kohsuke.args4j.CmdLineParser;

public class CommandLineService {
    
    public static void main(String[] args)  {
        run(args);
    }

    public static void run(String[] args) {

        HipieArgs hargs = null;
        hargs = new HipieArgs();
        // Stays empty unless the source is the ECL IDE; it prefixes the error messages written
        // from here on.
        String eclprepend = "";
        
        // The parser fills `hargs` from its annotated fields when `parseArgument` runs.
        CmdLineParser parser = new CmdLineParser(hargs);
        try {
            parser.parseArgument(args);
        } catch (Exception e) {
            // No input file is known yet, so the prefix uses the literal text `filename`.
            Trace.Error("filename(0,0):error H" + HError.ErrorCode.UNCAUGHT_EXCEPTION.getNumVal() + ":Error parsing args " + StringUtils.join(args, " ") + ":" + e.getMessage());
            System.exit(1);
        }

        // In ECL IDE mode the prefix names the composition file, or else the DUD validation file,
        // or else `unknown file`. Example: composition `/x/a.cmp` gives `/x/a.cmp(0,0):error N:`,
        // where N is the uncaught-exception code.
        if (HipieArgs.ECL_IDE_SOURCE.equals(hargs.getSource())) {
            String file ="unknown file";
            if ( hargs.getCompositionFile()!=null) {
                file = hargs.getCompositionFile().getAbsolutePath();
            }
            else if( hargs.getValidationDudeFile()!=null) {
                file = hargs.getValidationDudeFile().getAbsolutePath();
            }
            eclprepend = file+ "(0,0):error "+HError.ErrorCode.UNCAUGHT_EXCEPTION.getNumVal() +":";
        }
        
        try {
            // ERROR level hides `Trace.Info` output; verbose raises it to INFO, so progress
            // messages and full error listings appear.
            Trace.setLevel(Trace.TraceLevel.ERROR);
            if (hargs.isVerbose()) {
                Trace.setLevel(Trace.TraceLevel.INFO);
            }

            // Help prints usage and returns without running any mode.
            if (hargs.isHelp()) {
                parser.printUsage(Trace.infoout);
                return;
            }

            if (hargs.getCompositionFile() == null && hargs.getValidationCompFile() == null && hargs.getValidationDudeFile()==null && hargs.getContractECLFile()==null) {
                Trace.Error(eclprepend+ "A validation file, contract ecl file or composition file must be specified. For information on using HIPIE, use the -help arg.");
                if (hargs.isVerbose()) {
                    parser.printUsage(Trace.infoout);
                }
                System.exit(1);
            }

            // An output file is needed for a contract ECL file, and for a composition with no
            // import cluster. A composition with an import cluster may omit it, because its ECL
            // then goes to the repository.
            if (((hargs.getCompositionFile()!=null && hargs.getImportClustername()==null) || (hargs.getContractECLFile()!=null)) && (hargs.getOutputFile() == null)) {
                Trace.Error(eclprepend+"An output file must be specified for the generated ECL.");
                parser.printUsage(Trace.infoout);
                System.exit(1);
            }
            
            /////////////////// DUD FILE VALIDATION 
            if ( hargs.getValidationDudeFile() != null ) {
                Trace.Info("Validating file " + hargs.getValidationDudeFile().getAbsolutePath());

                try {
                    // Parse errors are reported, and `validate` still runs afterwards. Neither
                    // kind of error, nor an exception caught below, exits here, so `run` returns
                    // normally.
                    Contract cn = new Contract("test",hargs.getValidationDudeFile());
                    ErrorBlock err = cn.getParseErrors();
                    if (err.size()==0) {
                        if (hargs.isVerbose()) {
                            Trace.Info(hargs.getValidationDudeFile().getAbsolutePath()+ " is a valid DUD file.");
                        }
                    }
                    if ( err.size() > 0 ) {
                        // The ECL-format error string goes out at error level, and the full
                        // listing only appears when verbose.
                        Trace.Error(err.toECLErrorString());
                        Trace.Info(err.toString());
                    }
                    ErrorBlock othererrs = cn.validate();
                    if (othererrs.size()>0) {
                        Trace.Error(othererrs.toECLErrorString());
                        Trace.Info(othererrs.toString());
                    }
                } catch (Exception e) {
                    Trace.Error(eclprepend + "Uncaught Exception parsing DUD file " + hargs.getValidationDudeFile().getAbsolutePath() + ":" + e.getMessage());
                    if (hargs.isVerbose()) {
                        e.printStackTrace(Trace.errorout);
                    }
                }
                
                
                /////////////////// CONTRACT ECL FILE VALIDATION 
            } else if ( hargs.getContractECLFile() != null ) {
                Trace.Info("Validating file " + hargs.getContractECLFile().getAbsolutePath());

                try {
                    // Only a parse check is done here; `validate` is not called, and parse errors
                    // do not stop the generation step below.
                    Contract cn = new Contract("test",hargs.getContractECLFile());
                    ErrorBlock err = cn.getParseErrors();
                    if (err.size()==0) {
                        if (hargs.isVerbose()) {
                            Trace.Info(hargs.getContractECLFile().getAbsolutePath()+ " is a valid DUD file.");
                        }
                    }
                    if ( err.size() > 0 ) {
                        Trace.Error(err.toECLErrorString());
                    }
                } catch (Exception e) {
                    Trace.Error(eclprepend + "Uncaught Exception parsing DUD file " + hargs.getContractECLFile().getAbsolutePath() + ":" + e.getMessage());
                    if (hargs.isVerbose()) {
                        e.printStackTrace(Trace.errorout);
                    }
                }
                try {
                    HIPIEService hs = HIPIEFactory.getInstance()
                            .getService( hargs.getConfigFile());
                        
                    Trace.Info("Generating ECL for contract...");
                    HIPIEOutputString hos = hs.getContractECL(hargs.getModuleName(), hargs.getContractECLFile(), "");
                    // The module file gets the module, SALT and service ECL joined with CRLF line
                    // breaks.
                    String allecl =hos.getModuleECL() + "\r\n" + hos.getSaltECL()+"\r\n" + hos.getServiceECL();
                    // The first flag is true only when the contract produced at least one service.
                    String  actionecl = hos.getActionECL( (hos.getServices().size()>0), false);
                    String functionecl=hos.getFunctionECL(hs.getRepositoryManager().getDefaultRepository());

                    File modfile = hargs.getOutputFile();
                    // The extra files sit beside the output file with prefixes. Example:
                    // `/out/m.ecl` gives `/out/actions_m.ecl` and `/out/functions_m.ecl`. For a
                    // bare name with no parent, `new File(null, name)` acts like `new File(name)`.
                    File actionfile =new File(hargs.getOutputFile().getParent(),"actions_" + hargs.getOutputFile().getName());
                    File functionfile = new File(hargs.getOutputFile().getParent(),"functions_" + hargs.getOutputFile().getName());

                    // Appends only when append was requested and the file already exists.
                    // Otherwise `Files.write` with no options creates or truncates it. The action
                    // and function files are always overwritten.
                    if ( hargs.isAppend() && modfile.exists()) {
                       Files.write(modfile.toPath(), allecl.getBytes(), StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
                    } else {
                        Files.write(modfile.toPath(), allecl.getBytes());
                    }
                    Files.write(actionfile.toPath(), actionecl.getBytes());
                    Files.write(functionfile.toPath(), functionecl.getBytes());
                    Trace.Info( "Wrote module ECL to " + modfile.getAbsolutePath() + "\n");
                    Trace.Info( "Wrote function ECL to " + functionfile.getAbsolutePath() + "\n");
                    Trace.Info( "Wrote action ECL to " + actionfile.getAbsolutePath() + "\n");
                    
                    hos.close();
                    
                    
                } catch (Exception e) {
                    Trace.Error(eclprepend + "Uncaught Exception generating ECL for DUD file " + hargs.getContractECLFile().getAbsolutePath() + ":" + e.getMessage());
                    if (hargs.isVerbose())  e.printStackTrace(Trace.errorout);
                    // Unlike the parse step above, a generation failure ends the process with
                    // status 1.
                    System.exit(1);
                }

                
            
                /////////////////// COMPOSITION FILE VALIDATION  
            } else if ( hargs.getValidationCompFile() != null ) {
                Trace.Info("Validating file " + hargs.getValidationCompFile().getAbsolutePath());

                try {
                    HIPIEService hs = HIPIEFactory.getInstance()
                            .getService(hargs.getConfigFile());
                    
                    // The composition is built with the service's contract browser and HPCC
                    // manager.
                    Composition cn = new Composition("test", hargs.getValidationCompFile(), hs.getContractBrowser(), hs.getHpccManager());
                    ErrorBlock err = cn.getParseErrors();
                    if (err.size()==0) {
                        if (hargs.isVerbose()) {
                            Trace.Info(hargs.getValidationCompFile().getAbsolutePath()+ " is a valid Composition file.");
                        }
                    }
                    if ( err.size() > 0 ) {
                        Trace.Error(err.toECLErrorString());
                        Trace.Info(err.toString());
                        // Parse errors exit with status 1 before `validate` runs. Validation
                        // errors below, and exceptions in this mode, are only reported.
                        System.exit(1);
                    }
                    
                    err = cn.validate();
                    if ( err.size() > 0 ) {
                        Trace.Error(err.toECLErrorString());
                        Trace.Info(err.toString());
                    } 
                } catch (Exception e) {
                    Trace.Error(eclprepend + "Uncaught Exception parsing DUD file " + hargs.getValidationCompFile().getAbsolutePath() + ":" + e.getMessage());
                    if (hargs.isVerbose()) {
                        e.printStackTrace(Trace.errorout);
                    }
                }

            } else   if ( hargs.getCompositionFile() != null ) {    /////////////////// COMPOSITION FILE ECL GENERATION


                // These are declared outside the `try` so the second block can use them. The first
                // block exits on any failure, so they are non-null afterwards.
                Composition cmp = null;
                HIPIEService hs = null;
                try {
                    
                    if (hargs.getConfigFile()==null) 
                        Trace.Info("null config file");
                    else  Trace.Info("config file:"+hargs.getConfigFile().getAbsolutePath());

                    hs = HIPIEFactory.getInstance().getService( hargs.getConfigFile());
                    // The file name must be set before `read()`, because the composition is
                    // created by the service without one.
                    cmp = hs.createComposition("test","default");
                    cmp.setFileName(hargs.getCompositionFile().getAbsolutePath());
                    cmp.read();

                    
                    // validate
                    ErrorBlock err = cmp.getParseErrors();
                    // Validation errors are added to the block returned by `getParseErrors`. Any
                    // error of either kind stops the run before ECL is generated.
                    err.addAll(cmp.validate());
                    if ( err.size()>0) {
                        Trace.Error( err.toECLErrorString());
                        Trace.Info(err.toString());
                        System.exit(1);
                    }
                } catch (Exception e) {
                    Trace.Error(eclprepend + "Uncaught exception generating ECL:" + e.getMessage());
                    if (hargs.isVerbose()) {
                        e.printStackTrace(Trace.errorout); 
                    }
                    System.exit(1);
                }
                try {
                    // The username reaches the instance and the output object, and also names the
                    // repository module file when importing.
                    CompositionInstance ci = new CompositionInstance(cmp, hargs.getUsername());
                    
                    if (hargs.getOutputFile()!=null) {
                        HIPIEOutputString t = new HIPIEOutputString();
                        t.setUsername(hargs.getUsername());
                        Trace.Info("Generating ECL for composition...");
                        ci.generateECL( t );
                        String allecl = t.getAllECL(hs.getRepositoryManager().getDefaultRepository());
                        // Writes one file holding all the ECL, overwriting any existing file; no
                        // append is done in this mode.
                        Files.write(new File(hargs.getOutputFile().getAbsolutePath()).toPath(), allecl.getBytes());
                        Trace.Info(  "Wrote ECL to " + hargs.getOutputFile().getAbsolutePath() + "\n");
                        t.close();
                    }
                    if (hargs.getImportClustername()!=null) {
                        
                        // The import builds its own repository and HPCC managers from the config
                        // file path instead of reusing `hs`.
                        RepositoryManager rm = new RepositoryManager(hargs.getConfigFile().getAbsolutePath(), true);
                        HPCCManager hm = new HPCCManager( hargs.getConfigFile().getAbsolutePath());
                        HPCCConnection conn=hm.getConnection( hargs.getImportClustername());
                        // A null connection means the config file has no cluster with this label.
                        if (conn==null ) {
                            throw new Exception("Cannot import generated ECL to " + hargs.getImportClustername()+  ". No HPCC Cluster with this label exists in config file" + hargs.getConfigFile().getAbsolutePath() );
                        }
                        Trace.Info("Importing ecl to HPCC Cluster " + conn.toString());
                        try {
                            conn.testConnection();
                        } catch (Exception e) {
                            // Rethrows with the cluster label added, so the outer message says
                            // which connection failed.
                            throw new Exception("Connection to " + hargs.getImportClustername()+ " failed:" + e.getMessage());
                        }
                        // Import is only supported into legacy repositories that expose the
                        // wsAttributes service.
                        if (! conn.isLegacyFlag()) {
                            throw new Exception("Cannot import ECL. Connection " + hargs.getImportClustername() + " is not a legacy HPCC Repository; wsAttributes service not found on port " + conn.getAttributesPort());
                        }
                        
                        HIPIEOutputString hso = new HIPIEOutputString();
                        // The ECL is generated again into a new output object, because `t` only
                        // exists when an output file was given and has already been closed.
                        ci.generateECL( hso );
                        rm.writeECLToRepository(rm.getDefaultRepository(), conn, cmp.getECLModuleFilename(hargs.getUsername()),  hso.getAllECL(rm.getDefaultRepository()));
                        Trace.Info( "Wrote ECL to Default repository .mod file " + cmp.getECLModuleFilename(hargs.getUsername()) + 
                                " and imported it to legacy HPCC repository " + hargs.getImportClustername() +"(" + conn.getUrl()+")");

                    }
                } catch (Exception e) {
                    Trace.Info("failed.\n");
                    if (hargs.isVerbose()) {
                        e.printStackTrace(Trace.errorout);
                    }
                    // Example: an exception with a null message gives just the prefix plus `Error
                    // generating ECL`.
                    String errstr = eclprepend + "Error generating ECL";
                    if (e.getMessage()!=null) {
                        errstr += ": " + e.getMessage();
                    }
                    Trace.Error(errstr);
                    System.exit(1);
                }
            
            }
        } catch (Exception e) {
            // Catches whatever the mode blocks did not handle. Usage goes to the error stream
            // unless the source is the ECL IDE.
            Trace.Error(eclprepend + e.getMessage());
            if (!hargs.getSource().equals(HipieArgs.ECL_IDE_SOURCE)) {
                parser.printUsage(Trace.errorout);  
            }
            System.exit(1);
        }
    }
}
