/*
 * Endpoints that download the backup as a zip attachment and restore from an uploaded file. Each
 * delegates to a new BackupRestoreMgr and wraps the returned status with Helper.convertResponse.
 */
package com.cyletra.ale.webapp;

import com.cyletra.ale.webui.BackupRestoreMgr;
import com.cyletra.ale.webui.Helper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/backup")
public class apiBackupRestore
{

    // DOWNLOAD ----------------------------------------------------------------------------------------
   @RequestMapping(value = "/download", method = RequestMethod.GET)
    public  @ResponseBody String download(HttpServletRequest request, HttpServletResponse response) 
   {
       BackupRestoreMgr mgr = new BackupRestoreMgr();
       // Headers are set before downloadFiles gets the response, because headers added after the
       // response is committed are ignored.
       response.setHeader("Content-Disposition", "attachment;filename=AleBackUp.zip");
       response.setContentType("application/zip");
       Helper.statusMessage retVal = mgr.downloadFiles(response);
       return Helper.convertResponse("download",retVal);
       
   }
    
    // UPLOAD ---------------------------------------------------------------------------------------------
     @RequestMapping("/upload")
     public @ResponseBody String upload(@RequestParam(value="fileInput") MultipartFile file) {
         // The mapping names no HTTP method, so any method reaches it; the multipart part must be
         // named fileInput.
         BackupRestoreMgr mgr = new BackupRestoreMgr();
         Helper.statusMessage retVal = mgr.Restore(file);
         return Helper.convertResponse("upload",retVal);
      } 

    public static void main (String [] args)
    {
      
      
    }
}
